package app.ixtarex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

final class EngineManifest {
    final long serial;
    final String name;
    final long minApk;
    final long maxApk;
    final long gameCode;
    final long size;
    final String sha;
    final String gameSha;
    final String metadataSha;
    final String url;
    final long expires;

    private EngineManifest(String[] values) {
        serial = number(values[1]);
        name = values[2];
        minApk = number(values[3]);
        maxApk = number(values[4]);
        gameCode = number(values[5]);
        size = number(values[8]);
        sha = values[9];
        gameSha = values[10];
        metadataSha = values[11];
        url = values[12];
        expires = number(values[13]);
    }

    private static long number(String value) {
        if (!value.matches("[0-9]{1,18}")) throw new IllegalArgumentException("number");
        return Long.parseLong(value);
    }

    static EngineManifest verify(byte[] bytes, String trustedKey, long now)
            throws GeneralSecurityException, IOException {
        if (bytes.length > 8192 || bytes.length < 200) throw new IOException("manifest size");
        String text = new String(bytes, StandardCharsets.US_ASCII);
        if (!Arrays.equals(bytes, text.getBytes(StandardCharsets.US_ASCII))
                || text.indexOf('\r') >= 0) throw new IOException("encoding");
        String[] lines = text.split("\n", -1);
        String[] keys = {"IXTAREX-ENGINE-1", "serial", "name", "apkMin", "apkMax",
                "gameCode", "abi", "protocol", "size", "sha256", "gameSha256",
                "metadataSha256", "url", "expires", "signature"};
        if (lines.length != 16 || !lines[15].isEmpty() || !lines[0].equals(keys[0]))
            throw new IOException("format");
        String[] values = new String[15];
        values[0] = lines[0];
        for (int index = 1; index < values.length; index++) {
            if (!lines[index].startsWith(keys[index] + "=")) throw new IOException("field");
            values[index] = lines[index].substring(keys[index].length() + 1);
        }
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(trustedKey)));
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(text.substring(0, text.lastIndexOf("signature=")).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getDecoder().decode(values[14]))) throw new IOException("signature");
            EngineManifest manifest = new EngineManifest(values);
            if (!values[6].equals("arm64-v8a") || !values[7].equals("14")
                    || !manifest.name.matches("[A-Za-z0-9._-]{1,60}") || manifest.serial < 1
                    || manifest.minApk < 1 || manifest.maxApk < manifest.minApk
                    || manifest.gameCode < 1 || manifest.size < 64 || manifest.size > 32L * 1024 * 1024
                    || manifest.expires <= now) throw new IOException("bounds");
            for (String hash : new String[]{manifest.sha, manifest.gameSha, manifest.metadataSha}) {
                if (!hash.matches("[0-9a-f]{64}")) throw new IOException("hash");
            }
            URI uri = URI.create(manifest.url);
            if (!manifest.url.equals("https://updates.example/engines/" + manifest.sha + ".so")
                    || uri.getUserInfo() != null) throw new IOException("origin");
            return manifest;
        } catch (IllegalArgumentException error) {
            throw new IOException("invalid manifest", error);
        }
    }

    boolean compatible(long apkCode, long game, String libraryHash, String metadataHash) {
        return apkCode >= minApk && apkCode <= maxApk && game == gameCode
                && gameSha.equals(libraryHash) && metadataSha.equals(metadataHash);
    }

    static String hash(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return hash(input);
        }
    }

    static String hash(InputStream input) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            StringBuilder output = new StringBuilder();
            for (byte value : digest.digest()) output.append(String.format(Locale.ROOT, "%02x", 255 & value));
            return output.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }
}
