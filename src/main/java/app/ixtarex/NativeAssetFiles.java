/*
 * Copies a packaged native file from a stream into a directory under one of two fixed names, each
 * with its own size cap. Bytes go to a temporary file in the same directory, which is synced,
 * checked for minimum size and an ELF header, and then moved over the target in one atomic rename.
 * Every failure surfaces as Failure, whose reason names the step that failed.
 */
package app.ixtarex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class NativeAssetFiles {
    static final long LOADER_MAX_BYTES = 4L * 1024 * 1024;
    static final long BRIDGE_MAX_BYTES = 32L * 1024 * 1024;

    static final class Failure extends IOException {
        final String reason;
        Failure(String reason) { super("Packaged engine asset: " + reason); this.reason = reason; }
        Failure(String reason, Throwable cause) {
            super("Packaged engine asset: " + reason, cause);
            this.reason = reason;
        }
    }

    private NativeAssetFiles() {}

    /**
     * Any other name is refused with "path" before the file system is touched.
     */
    static long limit(String name) throws Failure {
        if("capture-loader".equals(name)) return LOADER_MAX_BYTES;
        if("libpokeshun_bridge.so".equals(name)) return BRIDGE_MAX_BYTES;
        throw new Failure("path");
    }

    static File extract(InputStream source, File rootValue, String name) throws IOException {
        long max = limit(name);
        // stage moves forward with the work, so an unexpected exception is wrapped with the step
        // where it happened.
        File temp = null; String stage = "path";
        try {
            File parent = rootValue.getCanonicalFile();
            File output = new File(parent, name);
            // Refuses a root that is not a directory, a target that is a symlink, a name whose
            // canonical parent is not the root (such as one with ".." or a separator), and an
            // existing target that is not a regular file.
            if (!parent.isDirectory() || Files.isSymbolicLink(output.toPath()) ||
                    !output.getCanonicalFile().getParentFile().equals(parent) ||
                    output.exists() && !output.isFile()) throw new Failure("path");
            // Creating the temp file in the target directory keeps the final move on one file
            // system, which ATOMIC_MOVE needs.
            temp = File.createTempFile(".ixtarex-asset-", ".part", parent); stage = "copy";
            byte[] buffer = new byte[32768]; long copied = 0;
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                for (int n; (n = source.read(buffer)) != -1; ) {
                    if (n == 0) continue;
                    // Written as copied > max - n so the sum can never overflow; e.g. with the
                    // 4194304-byte loader cap, copied 4194000 and n 32768 fails.
                    if (copied > max - n) throw new Failure("size");
                    stream.write(buffer, 0, n); copied += n;
                }
                // Files under 64 bytes are refused as too small.
                if (copied < 64) throw new Failure("size");
                // Syncing before close puts the data on disk before the rename can expose it.
                stream.getFD().sync();
            }

            stage = "elf";
            try (InputStream in = new FileInputStream(temp)) {
                byte[] header = new byte[20]; int got = 0;
                // Reads until all 20 header bytes arrive or the stream ends; a short header fails
                // the check below.
                while (got < header.length) { int n = in.read(header, got, header.length - got);
                    if (n <= 0) break; got += n; }
                // Needs the ELF magic, the 64-bit class (2), little-endian data (1) and a fixed
                // two-byte machine field at offset 18.
                if (got != header.length || header[0] != 0x7f || header[1] != 'E' || header[2] != 'L'
                        || header[3] != 'F' || header[4] != 2 || header[5] != 1
                        || (header[18] & 0xff) != 183 || header[19] != 0)
                    throw new Failure("elf");
            }

            stage = "rename";
            // temp is cleared only after the move, so the finally block deletes the partial file
            // on every earlier failure.
            Files.move(temp.toPath(), output.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); temp = null;
            return output;
        } catch (Failure e) { throw e; } catch (IOException | RuntimeException e) { throw new Failure(stage, e); }
        finally { if (temp != null) { try { Files.deleteIfExists(temp.toPath()); } catch (IOException ignored) { } } }
    }
}
