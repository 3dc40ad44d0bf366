package app.ixtarex;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class PgsharpProtocol {
    private static final String WIRE_KEY = "YOUR_WIRE_KEY_BASE64";

    private static byte[] crypt(int mode, byte[] data) throws Exception {
        byte[] key = Base64.decode(WIRE_KEY, Base64.DEFAULT);
        byte[] iv = MessageDigest.getInstance("MD5").digest(key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    static JSONObject decode(byte[] data) throws Exception {
        if (data.length < 16 || data.length > 1_048_576 || data.length % 16 != 0)
            throw new IOException("Respuesta PGSharp inv\u00c3\u0192\u00c2\u00a1lida");
        byte[] plain = crypt(Cipher.DECRYPT_MODE, data);
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    static int mask(JSONArray generatedMarkers) throws Exception {
        if (generatedMarkers.length() < 16 || generatedMarkers.length() > 128)
            throw new IOException("Coordenadas de vinculaci\u00c3\u0192\u00c2\u00b3n inv\u00c3\u0192\u00c2\u00a1lidas");
        Map<Integer, Integer> votes = new HashMap<>();
        int selectedMask = -1;
        int selectedVotes = 0;
        for (int i = 0; i < generatedMarkers.length(); i++) {
            for (int axis = 0; axis < 2; axis++) {
                int masked = generatedMarkers.getJSONArray(i).getInt(axis);
                int exact = (int) (generatedMarkers.getJSONArray(i).getDouble(axis + 2) * 1_000_000D);
                int candidate = masked ^ exact;
                if (candidate < 0 || candidate > 0xffff) continue;
                int votesForCandidate = votes.getOrDefault(candidate, 0) + 1;
                votes.put(candidate, votesForCandidate);
                if (votesForCandidate > selectedVotes) {
                    selectedMask = candidate;
                    selectedVotes = votesForCandidate;
                }
            }
        }
        if (selectedVotes < generatedMarkers.length())
            throw new IOException("No se pudo verificar la precisi\u00c3\u0192\u00c2\u00b3n de las coordenadas PGSharp");
        int verified = 0;
        for (int i = 0; i < generatedMarkers.length(); i++) {
            for (int axis = 0; axis < 2; axis++) {
                JSONArray item = generatedMarkers.getJSONArray(i);
                double generated = (item.getInt(axis) ^ selectedMask) / 1_000_000D;
                double displayed = item.getDouble(axis + 2);
                if (Math.abs(generated - displayed) <= 1.1e-6D) verified++;
            }
        }
        if (verified < Math.ceil((generatedMarkers.length() * 2) * 0.95D))
            throw new IOException("Las coordenadas PGSharp no coinciden");
        return selectedMask;
    }

    static JSONObject post(JSONObject body) throws Exception {
        byte[] request = crypt(Cipher.ENCRYPT_MODE, body.toString().getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL("https://f.pgsharp.com/peanuts").openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(request.length);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("token", "YOUR_PGSHARP_TOKEN");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("PGSharp respondi\u00c3\u0192\u00c2\u00b3 HTTP " + status);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (response.size() + read > 1_048_576)
                        throw new IOException("Respuesta PGSharp demasiado grande");
                    response.write(buffer, 0, read);
                }
                return decode(response.toByteArray());
            }
        } finally {
            connection.disconnect();
        }
    }
}
