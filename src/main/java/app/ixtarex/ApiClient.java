/*
 * Talks to the app's own server. The base address is the system property "ixtarex.api"
 * (default https://api.example). get sends an unsigned request; signed first registers this
 * install once (POST /v1/install with its id and a random 32-byte key kept in prefs) and then
 * adds X-Install, X-Time and X-Signature, an HMAC-SHA256 with the install key over
 * "METHOD\nPATH\nTIME\nBODY". A non-2xx reply becomes ApiException with the status and the
 * "error" code of its JSON body. licenseProof and privateProof bind a certificate to one capture
 * channel session: an HMAC with the channel key over the role, both session nonces and the
 * certificate's SHA-256.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    private static final int MAX_BODY = 4 << 20;

    /** A reply outside 2xx; code is the server's error code, or "http_<status>" when it gave none. */
    static final class ApiException extends IOException {
        final int status;
        final String code;

        ApiException(int status, String code) {
            super("HTTP " + status + " " + code);
            this.status = status;
            this.code = code;
        }
    }

    private static String base() {
        return System.getProperty("ixtarex.api", "https://api.example");
    }

    static JSONObject get(String path) throws IOException {
        return call("GET", path, null, null, null);
    }

    static JSONObject signed(Context context, String method, String path, JSONObject body)
            throws IOException {
        SharedPreferences prefs = FeedStore.prefs(context);
        String[] install = install(context);
        if (!prefs.getBoolean("api_install_registered", false)) {
            try {
                call("POST", "/v1/install", new JSONObject().put("install", install[0])
                        .put("key", install[1]).toString(), null, null);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            prefs.edit().putBoolean("api_install_registered", true).apply();
        }
        return call(method, path, body == null ? null : body.toString(), install[0],
                install[1]);
    }

    /** The install key (64 hex), or "" before this install first called signed. */
    static String cachedInstall(Context context) {
        return FeedStore.prefs(context).getString("api_install_key", "");
    }

    static String licenseProof(Context context, String nonce, String licenseNonce,
            String certificate) throws IOException {
        return proof(context, "license", nonce, licenseNonce, certificate);
    }

    static String privateProof(Context context, String nonce, String licenseNonce,
            String certificate) throws IOException {
        return proof(context, "private", nonce, licenseNonce, certificate);
    }

    private static String proof(Context context, String role, String nonce, String licenseNonce,
            String certificate) throws IOException {
        try {
            String digest = CaptureChannelAuth.hex(MessageDigest.getInstance("SHA-256")
                    .digest(certificate.getBytes(StandardCharsets.UTF_8)));
            return CaptureChannelAuth.hmac(CaptureIdentity.key(context),
                    role + " " + nonce + " " + licenseNonce + " " + digest);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** {id, key hex}, created on first use. */
    private static synchronized String[] install(Context context) {
        SharedPreferences prefs = FeedStore.prefs(context);
        String id = prefs.getString("api_install_id", "");
        String key = prefs.getString("api_install_key", "");
        if (id.isEmpty() || key.isEmpty()) {
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            id = UUID.randomUUID().toString();
            key = CaptureChannelAuth.hex(secret);
            prefs.edit().putString("api_install_id", id).putString("api_install_key", key)
                    .putBoolean("api_install_registered", false).commit();
        }
        return new String[]{id, key};
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return out;
    }

    private static JSONObject call(String method, String path, String body, String install,
            String key) throws IOException {
        byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (install != null) {
                String time = Long.toString(System.currentTimeMillis() / 1000);
                connection.setRequestProperty("X-Install", install);
                connection.setRequestProperty("X-Time", time);
                connection.setRequestProperty("X-Signature", sign(key,
                        method + "\n" + path + "\n" + time + "\n" + (body == null ? "" : body)));
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int status = connection.getResponseCode();
            String text = read(status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            if (status < 200 || status >= 300) {
                String code = "";
                try { code = new JSONObject(text).optString("error"); }
                catch (JSONException ignored) { }
                throw new ApiException(status, code.isEmpty() ? "http_" + status : code);
            }
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("Respuesta del servidor inválida", e);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String sign(String keyHex, String message) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(unhex(keyHex), "HmacSHA256"));
            return CaptureChannelAuth.hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                if (out.size() + n > MAX_BODY) throw new IOException("Respuesta demasiado grande");
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
