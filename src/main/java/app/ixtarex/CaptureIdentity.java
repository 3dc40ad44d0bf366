package app.ixtarex;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

final class CaptureIdentity {
    private CaptureIdentity() {}

    static synchronized byte[] key(Context context) throws IOException {
        File source = new File(context.getFilesDir(), "capture-channel.key");
        AtomicFile atomic = new AtomicFile(source);
        byte[] value = new byte[32];
        boolean present = atomic.getBaseFile().exists()
                || new File(source.getPath() + ".bak").exists();
        if (!present) {
            new SecureRandom().nextBytes(value);
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                output.write(value);
                atomic.finishWrite(output);
            } catch (IOException e) {
                if (output != null) atomic.failWrite(output);
                throw e;
            }
        } else {
            try (InputStream input = atomic.openRead()) {
                int total = 0;
                while (total < value.length) {
                    int read = input.read(value, total, value.length - total);
                    if (read <= 0) break;
                    total += read;
                }
                if (total != value.length || input.read() != -1) {
                    throw new IOException("Invalid channel identity");
                }
            }
        }
        try {
            Os.chmod(source.getPath(), 0600);
        } catch (ErrnoException e) {
            throw new IOException("Private identity permissions unavailable", e);
        }
        return value;
    }
}
