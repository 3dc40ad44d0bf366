/*
 * Stand-in for the release and engine-update server (hosts releases.example and updates.example),
 * used by the start and tests when running under Robolectric here; not part of the app.
 *
 * Serves, for GET (and HEAD):
 *   /latest.json                 the offer AppUpdates reads: {"available": false} when no APK was
 *                                given, else {"available": true, "version_code", "version_name",
 *                                "url": "https://releases.example/downloads/App-<name>.apk",
 *                                "sha256", "size", "notes": ""}, sha256 and size taken from the
 *                                APK file's bytes at the time of the request
 *   /downloads/App-<name>.apk    the bytes of that file
 *   /engines/stable.txt          the engine manifest bytes given, else 404 (EngineUpdates reads
 *                                404 as "no update")
 *   /engines/<sha256>.so         the engine library given, when its bytes hash to <sha256>
 * A leading "/releases.example" or "/updates.example" path segment is removed first. Nothing is
 * signed here: the app's APK signer check and the engine manifest signature check stay in force,
 * so files not signed by the app's own keys are refused by the app with its reasons.
 */
package app.ixtarex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReleaseStandIn implements HttpHandler {
    private final int code;
    private final String name;
    private final Path apk;
    private final byte[] manifest;
    private final Path engine;

    /** Offers the APK file as version code/name; apk null offers nothing. No engine update. */
    public ReleaseStandIn(int code, String name, Path apk) {
        this(code, name, apk, null, null);
    }

    /** Also serves an engine manifest (its text as given) and the engine library file. */
    public ReleaseStandIn(int code, String name, Path apk, byte[] engineManifest, Path engineLibrary) {
        this.code = code;
        this.name = name;
        this.apk = apk;
        this.manifest = engineManifest;
        this.engine = engineLibrary;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                reply(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            for (String host : new String[] {"/releases.example", "/updates.example"})
                if (path.equals(host) || path.startsWith(host + "/")) path = path.substring(host.length());
            if (path.equals("/latest.json")) {
                reply(exchange, 200, "application/json", offer().toString().getBytes(StandardCharsets.UTF_8));
            } else if (apk != null && path.equals("/downloads/App-" + name + ".apk")) {
                reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            } else if (manifest != null && path.equals("/engines/stable.txt")) {
                reply(exchange, 200, "text/plain", manifest);
            } else if (engine != null && path.startsWith("/engines/") && path.endsWith(".so")) {
                byte[] bytes = Files.readAllBytes(engine);
                if (path.equals("/engines/" + sha256(bytes) + ".so"))
                    reply(exchange, 200, "application/octet-stream", bytes);
                else reply(exchange, 404, "text/plain", new byte[0]);
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException | NoSuchAlgorithmException failure) {
            reply(exchange, 500, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private JSONObject offer() throws IOException, JSONException, NoSuchAlgorithmException {
        if (apk == null) return new JSONObject().put("available", false);
        byte[] bytes = Files.readAllBytes(apk);
        return new JSONObject().put("available", true).put("version_code", code)
                .put("version_name", name)
                .put("url", "https://releases.example/downloads/App-" + name + ".apk")
                .put("sha256", sha256(bytes)).put("size", bytes.length).put("notes", "");
    }

    private static String sha256(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // -1 sends no body; HEAD still advertises the length the GET would send.
        if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
