/*
 * Keeps the PGSharp access captured by PgsharpFeed.link (its envelope and coordinate mask) and
 * offers the encrypted JSON files of the no-backup directory that AccountRegistry also uses. Each
 * file is a 12-byte nonce followed by AES-256-GCM ciphertext of the UTF-8 JSON; the key is 32
 * random bytes made on first use and kept in "local-files.key" there (mode 0600). Writes go
 * through AtomicFile, so a failed write keeps the previous file. require checks, for ShinyForMe,
 * that the current game account has a linked PGSharp id bound to the expected account.
 */
package app.ixtarex;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class PgsharpAccess {
    private static final String FILE = "pgsharp-access.bin", KEY = "local-files.key";

    static boolean linked(Context context) {
        return new File(context.getNoBackupFilesDir(), FILE).isFile();
    }

    static JSONObject load(Context context) throws Exception {
        if (!linked(context))
            throw new IOException(UiStrings.t("PGSharp no está vinculado"));
        return readEncrypted(context, FILE);
    }

    static void save(Context context, JSONObject access) throws Exception {
        writeEncrypted(context, FILE, access);
    }

    static void require(Context context, String expected) {
        AccountSession.Snapshot account = GameAccount.require();
        String id = AccountRegistry.identifier(context, account.key, FeedProviders.PGSHARP);
        if (id.isEmpty()) throw new IllegalArgumentException(UiStrings.t(
                "ShinyForMe en pausa: falta vincular PGSharp para ") + account.trainer + ".");
        AccountBinding.require(account.key, expected, id, true);
    }

    static synchronized JSONObject readEncrypted(Context context, String name) throws Exception {
        byte[] data = new AtomicFile(new File(context.getNoBackupFilesDir(), name)).readFully();
        if (data.length < 28) throw new IOException("Archivo cifrado incompleto");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(context), "AES"),
                new GCMParameterSpec(128, Arrays.copyOfRange(data, 0, 12)));
        return new JSONObject(new String(cipher.doFinal(data, 12, data.length - 12),
                StandardCharsets.UTF_8));
    }

    static synchronized void writeEncrypted(Context context, String name, JSONObject value)
            throws Exception {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(context), "AES"),
                new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        write(new File(context.getNoBackupFilesDir(), name), nonce, sealed);
    }

    private static byte[] key(Context context) throws IOException {
        File file = new File(context.getNoBackupFilesDir(), KEY);
        AtomicFile atomic = new AtomicFile(file);
        if (!file.exists() && !new File(file.getPath() + ".bak").exists()) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            write(file, key, new byte[0]);
            return key;
        }
        byte[] key = atomic.readFully();
        if (key.length != 32) throw new IOException("Clave local inválida");
        return key;
    }

    private static void write(File file, byte[] first, byte[] second) throws IOException {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(first);
            output.write(second);
            atomic.finishWrite(output);
        } catch (IOException e) {
            if (output != null) atomic.failWrite(output);
            throw e;
        }
        try {
            Os.chmod(file.getPath(), 0600);
        } catch (ErrnoException e) {
            throw new IOException("Private file permissions unavailable", e);
        }
    }
}
