package app.ixtarex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class CaptureChannelAuth {
    static final int PORT = 47683;

    private CaptureChannelAuth() {}

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte b : value) {
            out.append(Character.forDigit((b >>> 4) & 15, 16));
            out.append(Character.forDigit(b & 15, 16));
        }
        return out.toString();
    }

    static boolean validNonce(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    static String proof(byte[] key, String role, String clientNonce,
            String serverNonce) throws IOException {
        if (key == null || key.length != 32 || (!"client".equals(role)
                && !"server".equals(role)) || !validNonce(clientNonce)
                || !validNonce(serverNonce)) {
            throw new IOException("Invalid authentication parameters");
        }
        return hmac(key, role + " " + clientNonce + " " + serverNonce);
    }

    static String hmac(byte[] key, String message) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IOException("Authentication unavailable", e);
        }
    }

    static boolean verify(byte[] key, String role, String clientNonce,
            String serverNonce, String given) throws IOException {
        if (!validNonce(given)) return false;
        byte[] expected = proof(key, role, clientNonce, serverNonce)
                .getBytes(StandardCharsets.US_ASCII);
        byte[] actual = given.getBytes(StandardCharsets.US_ASCII);
        return MessageDigest.isEqual(expected, actual);
    }
}
