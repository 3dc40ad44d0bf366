/*
 * Stand-in for the outside servers the app talks to (the app's own API, the two feed providers,
 * the foot-routing service, the weather/time service and the sprite store), used by the start and
 * tests when running under Robolectric here; not part of the app.
 *
 * One HTTP server on 127.0.0.1. The start rewrites https://HOST/PATH?Q to
 * http://127.0.0.1:PORT/HOST/PATH?Q, so the first path segment names the host:
 *   api.example               the app's API (ApiClient; JSON in and out, errors {"error": code})
 *     POST /v1/install {install, key}            registers an install's HMAC key -> {"ok": true}
 *     signed calls carry X-Install, X-Time, X-Signature = hex HMAC-SHA256(key,
 *       "METHOD\nPATH\nTIME\nBODY"); unknown install or bad signature -> 401
 *     GET  /v1/feed/providers                    {"providers": {...}, "ttl": s}
 *     POST /v1/feed/report {results}             {"ok": true}
 *     POST /v1/feed {lat,lng,species[],min_iv,min_cp,radius km (0 = any),limit}
 *                                                {"rows": [feed rows], "partial": bool, "raids": [...]}
 *     POST /v1/feed/access {profile}             {"ok": true}
 *     POST /v1/community/sightings {wild, ivs}   {"accepted": n}
 *     POST /v1/nests/apps/<op>                   capabilities, list, published, detail, search,
 *                                                explore, generate, jobs/get, jobs/cancel, gpx;
 *                                                list: the nests this install's finished jobs found
 *     GET  /v1/places/timezone?lat&lon           {"zone": id}
 *     GET  /v1/places/hotspots                   {"places": data "hotspots"}
 *     POST /v1/private/redeem {code}, /v1/private/refresh
 *                                                {"certificate": "standin.<payload>"}: unsigned,
 *                                                so the app's certificate check never accepts it
 *   meal.pokemod.dev          POST /api/v1/pokemon/by_distance_filter, reply in FeedCodec's form:
 *                             "pk+md" + Base64(nonce12 | AES-256-GCM(gzip(JSON))) + "=.", key =
 *                             first 32 bytes of the file res/raw/feed_codec_key
 *   f.pgsharp.com             POST /peanuts, AES/CBC/PKCS5 both ways as PgsharpProtocol (key =
 *                             Base64 data "pgsharp_wire_key", iv = MD5(key)); actions "link" and
 *                             "nearby"; coordinates sent as micro-degrees XOR a per-link mask
 *   routing.openstreetmap.de  OSRM foot route: a straight polyline, points about 50 m apart
 *   api.open-meteo.com        /v1/forecast: {"timezone", "utc_offset_seconds", ...} for the point
 *   raw.githubusercontent.com sprite PNGs: a plain 96x96 disc coloured from the species number
 * Other hosts can be plugged in with route(host, handler); such a handler gets the exchange with
 * its path unchanged (host segment included). Every request prints as "StandInServer METHOD
 * host/path -> status".
 *
 * The data file (JSON, read again on every request, so it can be edited while running):
 * {
 *   "spawns":   [{"id": "123", "species": 25, "lat": 40.4, "lon": -3.7, "expiry": epoch s,
 *                 "iv": 0..100, "cp": n, "level": n, "shiny_for": ["<pokemod attr or pgsharp player>"]}],
 *   "raids":    [{"lat", "lon", "level", "boss", "end": epoch s, ...}]   (returned by /v1/feed as is)
 *   "hotspots": [{"name", "city", "country": "MX", "zone": "America/Mexico_City", "lat", "lon",
 *                 "tags": ["raids","grind","early","late"], "note"}],
 *   "nests":    [nest wire records as NestRecord reads them; as_of/valid_until are set on send],
 *   "providers": {"pokemod": true, "pgsharp": true}, "providers_ttl": 60,
 *   "pro": false,                                  (false: /v1/private/redeem answers pro_required)
 *   "private_codes": {"CODE": {"limit": 1}},
 *   "pgsharp_wire_key": "<Base64 AES key>", "pgsharp_player": "<player id in the link envelope>",
 *   "feed_codec_key_file": "path (relative to the data file; default: system property
 *                           ixtarex.feedKey, else src/main/res/raw/feed_codec_key)",
 *   "faults": {"api.example/v1/feed": {"status": 429, "error": "rate_limited", "count": 2},
 *              "meal.pokemod.dev/api/v1/pokemon/by_distance_filter": {"broken": true}}
 * }
 * A fault answers its status (with {"error": code}) or, with "broken", a 200 whose body cannot be
 * read; "count" limits how many requests it hits. Registered installs are kept in <data>.installs.
 * Every handled request is listed in `handled` as "METHOD host/path -> status body" for tests.
 */
package app.ixtarex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private final HttpServer server;
    private final File data;
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    private final Map<String, Integer> faultHits = new ConcurrentHashMap<>();
    private final Map<String, Integer> pgsharpMasks = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
    private final Map<String, String> requestJobs = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> nestChanges = new ConcurrentHashMap<>();
    /** Ids of the nests each install's finished jobs found. */
    private final Map<String, Set<String>> nestsFound = new ConcurrentHashMap<>();
    private final Map<String, Integer> codeUses = new ConcurrentHashMap<>();
    private final Set<String> redeemed = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    public final List<String> handled = new java.util.concurrent.CopyOnWriteArrayList<>();

    private StandInServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StandInServer");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public static StandInServer start(int port, File data) throws IOException {
        StandInServer stand = new StandInServer(port, data);
        stand.server.start();
        return stand;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String host, HttpHandler handler) {
        hosts.put(host, handler);
    }

    /** A reply: status, content type and bytes. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JSONObject value) {
            return new Reply(status, "application/json; charset=utf-8",
                    value.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String code) {
            try {
                return json(status, new JSONObject().put("error", code));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Thrown by handlers to answer an error status with {"error": code}. */
    private static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawPath();
        int slash = raw.indexOf('/', 1);
        String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
        String path = slash < 0 ? "/" : raw.substring(slash);
        HttpHandler plugged = hosts.get(host);
        if (plugged == null && host.equals("api.example") && path.startsWith("/v1/pro/")) plugged = new BillingStandIn();
        if (plugged != null) {
            try { plugged.handle(exchange); }
            finally { System.out.println("StandInServer " + exchange.getRequestMethod() + " " + host + path + " -> " + exchange.getResponseCode()); }
            return;
        }
        Reply reply;
        byte[] body = new byte[0];
        try {
            try (InputStream input = exchange.getRequestBody()) {
                body = input.readAllBytes();
            }
            JSONObject root = load();
            Reply fault = fault(root, host + path);
            if (fault != null) reply = fault;
            else {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                switch (host) {
                    case "api.example": reply = api(exchange, root, path, query, body); break;
                    case "meal.pokemod.dev": reply = pokemod(root, path, body); break;
                    case "f.pgsharp.com": reply = pgsharp(root, path, body); break;
                    case "routing.openstreetmap.de": reply = walk(path); break;
                    case "api.open-meteo.com": reply = weather(root, path, query); break;
                    case "raw.githubusercontent.com": reply = sprite(path); break;
                    default: reply = Reply.error(404, "unknown_host");
                }
            }
        } catch (Refusal refusal) {
            reply = Reply.error(refusal.status, refusal.code);
        } catch (JSONException e) {
            reply = Reply.error(400, "bad_request");
        } catch (Exception e) {
            System.out.println("StandInServer error: " + e);
            reply = Reply.error(500, "stand_in_error");
        }
        System.out.println("StandInServer " + exchange.getRequestMethod() + " " + host + path
                + " -> " + reply.status);
        handled.add(exchange.getRequestMethod() + " " + host + path + " -> " + reply.status + " "
                + new String(body, StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(reply.body);
        }
    }

    private JSONObject load() throws IOException, JSONException {
        return data != null && data.isFile()
                ? new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))
                : new JSONObject();
    }

    private Reply fault(JSONObject root, String key) throws JSONException {
        JSONObject faults = root.optJSONObject("faults");
        JSONObject fault = faults == null ? null : faults.optJSONObject(key);
        if (fault == null) return null;
        if (fault.has("count")) {
            int hits = faultHits.merge(key, 1, Integer::sum);
            if (hits > fault.getInt("count")) return null;
        }
        if (fault.optBoolean("broken"))
            return new Reply(200, "application/octet-stream",
                    "{broken".getBytes(StandardCharsets.US_ASCII));
        return Reply.error(fault.optInt("status", 500), fault.optString("error", "stand_in_fault"));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    // ---- the app's API -------------------------------------------------------------------------

    private Reply api(HttpExchange exchange, JSONObject root, String path,
            Map<String, String> query, byte[] raw) throws Exception {
        String method = exchange.getRequestMethod();
        String text = new String(raw, StandardCharsets.UTF_8);
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (path.equals("/v1/install") && method.equals("POST")) {
            JSONObject installs = installs();
            installs.put(body.getString("install"), body.getString("key"));
            Files.write(installsFile().toPath(), installs.toString().getBytes(StandardCharsets.UTF_8));
            return Reply.json(200, new JSONObject().put("ok", true));
        }
        if (method.equals("GET")) {
            switch (path) {
                case "/v1/feed/providers":
                    JSONObject providers = root.optJSONObject("providers");
                    return Reply.json(200, new JSONObject()
                            .put("providers", providers == null ? new JSONObject()
                                    .put("pokemod", true).put("pgsharp", true) : providers)
                            .put("ttl", root.optInt("providers_ttl", 60)));
                case "/v1/places/timezone":
                    return Reply.json(200, new JSONObject().put("zone", zone(root,
                            Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")))));
                case "/v1/places/hotspots":
                    JSONArray places = root.optJSONArray("hotspots");
                    return Reply.json(200, new JSONObject().put("places",
                            places == null ? new JSONArray() : places));
                default:
                    throw new Refusal(404, "not_found");
            }
        }
        String install = verify(exchange, method, exchange.getRequestURI().getRawPath()
                .substring("/api.example".length()), text);
        if (path.equals("/v1/feed")) return feed(root, body);
        if (path.equals("/v1/feed/report") || path.equals("/v1/feed/access"))
            return Reply.json(200, new JSONObject().put("ok", true));
        if (path.equals("/v1/community/sightings"))
            return Reply.json(200, new JSONObject().put("accepted",
                    body.optJSONArray("wild") == null ? 0 : body.getJSONArray("wild").length()
                    + (body.optJSONArray("ivs") == null ? 0 : body.getJSONArray("ivs").length())));
        if (path.startsWith("/v1/nests/apps/"))
            return Reply.json(200, nests(root, path.substring("/v1/nests/apps/".length()), body, install));
        if (path.equals("/v1/private/redeem")) {
            if (!root.optBoolean("pro")) throw new Refusal(403, "pro_required");
            String code = body.getString("code");
            JSONObject codes = root.optJSONObject("private_codes");
            JSONObject entry = codes == null ? null : codes.optJSONObject(code);
            if (entry == null) throw new Refusal(404, "private_code_unknown");
            if (!redeemed.contains(install)) {
                if (codeUses.getOrDefault(code, 0) >= entry.optInt("limit", 1))
                    throw new Refusal(409, "private_code_full");
                codeUses.merge(code, 1, Integer::sum);
                redeemed.add(install);
            }
            return Reply.json(200, certificate(install));
        }
        if (path.equals("/v1/private/refresh")) {
            if (!redeemed.contains(install)) throw new Refusal(403, "private_not_redeemed");
            return Reply.json(200, certificate(install));
        }
        throw new Refusal(404, "not_found");
    }

    private File installsFile() {
        return new File((data == null ? "standin" : data.getPath()) + ".installs");
    }

    private JSONObject installs() throws IOException, JSONException {
        File file = installsFile();
        return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8)) : new JSONObject();
    }

    /** Checks the install signature and returns the install id. */
    private String verify(HttpExchange exchange, String method, String path, String body)
            throws Exception {
        String install = exchange.getRequestHeaders().getFirst("X-Install");
        String time = exchange.getRequestHeaders().getFirst("X-Time");
        String signature = exchange.getRequestHeaders().getFirst("X-Signature");
        String key = install == null ? "" : installs().optString(install);
        if (key.isEmpty() || time == null || signature == null) throw new Refusal(401, "unknown_install");
        if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(time)) > 300)
            throw new Refusal(401, "clock_skew");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(unhex(key), "HmacSHA256"));
        String expected = hex(mac.doFinal((method + "\n" + path + "\n" + time + "\n" + body)
                .getBytes(StandardCharsets.UTF_8)));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                signature.getBytes(StandardCharsets.US_ASCII))) throw new Refusal(401, "bad_signature");
        return install;
    }

    /** Deliberately unsigned: the app's native certificate check rejects it. */
    private static JSONObject certificate(String install) throws JSONException {
        String payload = new JSONObject().put("install", install)
                .put("exp", System.currentTimeMillis() / 1000 + 3600).toString();
        return new JSONObject().put("certificate", "standin." + Base64.getUrlEncoder()
                .withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)));
    }

    /** The user's spawns that pass the filters, nearest first, unexpired. */
    private static List<JSONObject> spawns(JSONObject root, double lat, double lng, double radiusKm,
            Set<Integer> species, double minIv, int minCp, String shinyFor) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = root.optJSONArray("spawns");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject spawn = all.getJSONObject(i);
            if (spawn.getLong("expiry") <= now) continue;
            if (radiusKm > 0 && metres(lat, lng, spawn.getDouble("lat"), spawn.getDouble("lon"))
                    > radiusKm * 1000) continue;
            if (!species.isEmpty() && !species.contains(spawn.getInt("species"))) continue;
            if (minIv > 0 && spawn.optDouble("iv", -1) < minIv) continue;
            if (minCp > 0 && spawn.optInt("cp", -1) < minCp) continue;
            if (shinyFor != null) {
                JSONArray shiny = spawn.optJSONArray("shiny_for");
                boolean found = false;
                for (int j = 0; shiny != null && j < shiny.length(); j++)
                    found |= shinyFor.equals(shiny.getString(j));
                if (!found) continue;
            }
            out.add(spawn);
        }
        out.sort((a, b) -> Double.compare(
                metres(lat, lng, a.optDouble("lat"), a.optDouble("lon")),
                metres(lat, lng, b.optDouble("lat"), b.optDouble("lon"))));
        return out;
    }

    private static Set<Integer> ints(JSONArray array) throws JSONException {
        Set<Integer> out = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Object item = array.get(i);
            out.add(item instanceof JSONObject ? ((JSONObject) item).getInt("id") : array.getInt(i));
        }
        return out;
    }

    private static void copyStats(JSONObject spawn, JSONObject row) throws JSONException {
        for (String key : new String[]{"iv", "cp", "level"})
            if (spawn.has(key)) row.put(key, spawn.get(key));
    }

    private Reply feed(JSONObject root, JSONObject body) throws JSONException {
        double lat = body.getDouble("lat"), lng = body.getDouble("lng");
        double radius = body.optDouble("radius", 0);
        List<JSONObject> found = spawns(root, lat, lng, radius, ints(body.optJSONArray("species")),
                body.optDouble("min_iv", 0), body.optInt("min_cp", 0), null);
        int limit = body.optInt("limit", 500);
        JSONArray rows = new JSONArray();
        for (JSONObject spawn : found.subList(0, Math.min(limit, found.size()))) {
            JSONObject row = new JSONObject().put("encounter_id", spawn.getString("id"))
                    .put("species_id", spawn.getInt("species"))
                    .put("latitude", spawn.getDouble("lat")).put("longitude", spawn.getDouble("lon"))
                    .put("expires_at", spawn.getLong("expiry"));
            copyStats(spawn, row);
            rows.put(row);
        }
        JSONArray raids = new JSONArray();
        JSONArray all = root.optJSONArray("raids");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject raid = all.getJSONObject(i);
            if (radius <= 0 || metres(lat, lng, raid.getDouble("lat"), raid.getDouble("lon")) <= radius * 1000)
                raids.put(raid);
        }
        return Reply.json(200, new JSONObject().put("rows", rows)
                .put("partial", found.size() > limit).put("raids", raids));
    }

    // ---- nests ---------------------------------------------------------------------------------

    private JSONArray nestList(JSONObject root) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = root.optJSONArray("nests");
        double now = System.currentTimeMillis() / 1000.0;
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject nest = new JSONObject(all.getJSONObject(i).toString());
            JSONObject changed = nestChanges.get(nest.getString("id"));
            if (changed != null) nest = new JSONObject(changed.toString());
            JSONObject metrics = nest.getJSONObject("metrics");
            metrics.put("as_of", now).put("valid_until", now + 60);
            out.put(nest);
        }
        return out;
    }

    private JSONObject nest(JSONObject root, String id) throws Exception {
        JSONArray all = nestList(root);
        for (int i = 0; i < all.length(); i++) {
            JSONObject nest = all.getJSONObject(i);
            if (id.equals(nest.getString("id")) || id.equals(nest.getString("canonical_id"))) {
                if (!nest.has("map_points")) nest.put("map_points", new JSONArray());
                if (!nest.has("route")) nest.put("route", new JSONArray());
                return nest;
            }
        }
        throw new Refusal(404, "nest_not_found");
    }

    private static JSONObject summary(JSONObject nest) {
        JSONObject copy = new JSONObject();
        for (java.util.Iterator<String> keys = nest.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!key.equals("map_points") && !key.equals("route")) {
                try { copy.put(key, nest.get(key)); } catch (JSONException ignored) { }
            }
        }
        return copy;
    }

    private JSONObject nests(JSONObject root, String op, JSONObject body, String install) throws Exception {
        switch (op) {
            case "capabilities":
                boolean available = root.optBoolean("nests_available", true);
                return new JSONObject().put("schema", 1).put("available", available)
                        .put("server_time", System.currentTimeMillis() / 1000.0)
                        .put("search", available).put("explore", available)
                        .put("generate", available).put("gpx", available);
            case "list":
            case "published": {
                JSONArray all = nestList(root), picked = new JSONArray();
                boolean published = op.equals("published");
                Set<String> found = nestsFound.getOrDefault(install, Set.of());
                for (int i = 0; i < all.length(); i++)
                    if (published ? all.getJSONObject(i).optBoolean("published")
                            : found.contains(all.getJSONObject(i).getString("id")))
                        picked.put(summary(all.getJSONObject(i)));
                int after = (int) body.optLong("after", 0), limit = Math.min(50, body.optInt("limit", 50));
                JSONArray page = new JSONArray();
                for (int i = after; i < picked.length() && page.length() < limit; i++)
                    page.put(picked.get(i));
                int next = after + page.length();
                return new JSONObject().put("schema", 1).put("nests", page)
                        .put("next", next < picked.length() ? (Object) next : JSONObject.NULL);
            }
            case "detail":
                return new JSONObject().put("schema", 1).put("requested_id", body.getString("id"))
                        .put("nest", nest(root, body.getString("id")));
            case "search":
            case "explore":
            case "generate": {
                String request = body.optString("request_id");
                if (requestJobs.containsKey(request)) return visible(jobs.get(requestJobs.get(request)));
                JSONArray result = new JSONArray();
                if (op.equals("search")) {
                    JSONArray all = nestList(root);
                    for (int i = 0; i < all.length() && result.length() < 500; i++) {
                        JSONObject nest = all.getJSONObject(i);
                        JSONObject center = nest.getJSONObject("center");
                        if (metres(body.getDouble("lat"), body.getDouble("lon"), center.getDouble("lat"),
                                center.getDouble("lon")) <= body.getDouble("radius_km") * 1000)
                            result.put(summary(nest));
                    }
                } else {
                    JSONObject nest = nest(root, body.getString("id"));
                    if (nest.getLong("revision") != body.getLong("revision"))
                        throw new Refusal(409, "nest_changed");
                    if (op.equals("generate")) {
                        nest.put("route", zigzag(nest.getJSONObject("center"),
                                body.optInt("spacing_m", 60), "ew".equals(body.optString("orientation"))))
                                .put("route_available", true).put("route_review_needed", false)
                                .put("route_kind", body.optString("mode", "zigzag"))
                                .put("revision", nest.getLong("revision") + 1);
                        nestChanges.put(nest.getString("id"), nest);
                    }
                    result.put(summary(nest));
                }
                String id = UUID.randomUUID().toString();
                JSONObject job = new JSONObject().put("schema", 1).put("job_id", id)
                        .put("status", "queued").put("progress", new JSONObject().put("stage", "queued"))
                        .put("result", result);
                jobs.put(id, job);
                if (!request.isEmpty()) requestJobs.put(request, id);
                return visible(job);
            }
            case "jobs/get":
            case "jobs/cancel": {
                JSONObject job = jobs.get(body.getString("job_id"));
                if (job == null) throw new Refusal(404, "job_not_found");
                String status = job.getString("status");
                if (op.equals("jobs/cancel") && !status.equals("done")) {
                    job.put("status", "cancelled").put("progress", new JSONObject().put("stage", "cancelled"));
                } else if (op.equals("jobs/get") && status.equals("queued")) {
                    job.put("status", "done").put("progress", new JSONObject().put("stage", "done"))
                            .put("nests", job.get("result"));
                    JSONArray result = job.getJSONArray("result");
                    for (int i = 0; i < result.length(); i++)
                        nestsFound.computeIfAbsent(install, k -> ConcurrentHashMap.newKeySet())
                                .add(result.getJSONObject(i).getString("id"));
                }
                return visible(job);
            }
            case "gpx": {
                JSONObject nest = nest(root, body.getString("id"));
                StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<gpx version=\"1.1\" creator=\"StandInServer\"><trk><trkseg>\n");
                JSONArray points = nest.getJSONArray("route").length() > 0
                        ? nest.getJSONArray("route") : new JSONArray().put(new JSONArray()
                        .put(nest.getJSONObject("center").getDouble("lat"))
                        .put(nest.getJSONObject("center").getDouble("lon")));
                for (int i = 0; i < points.length(); i++)
                    gpx.append(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"/>\n",
                            points.getJSONArray(i).getDouble(0), points.getJSONArray(i).getDouble(1)));
                gpx.append("</trkseg></trk></gpx>\n");
                return new JSONObject().put("schema", 1).put("id", nest.getString("canonical_id"))
                        .put("revision", nest.getLong("revision")).put("gpx", gpx.toString())
                        .put("filename", "nest-" + nest.getString("canonical_id") + ".gpx");
            }
            default:
                throw new Refusal(404, "nest_operation_unknown");
        }
    }

    /** The job as sent: without the rows it will show once done. */
    private static JSONObject visible(JSONObject job) throws JSONException {
        JSONObject reply = new JSONObject(job.toString());
        reply.remove("result");
        return reply;
    }

    /** A back-and-forth path over a 400 m square around the centre, lines spacing metres apart. */
    private static JSONArray zigzag(JSONObject center, int spacing, boolean eastWest) throws JSONException {
        double lat = center.getDouble("lat"), lon = center.getDouble("lon");
        double dLat = 1 / 111_320.0, dLon = 1 / (111_320.0 * Math.cos(Math.toRadians(lat)));
        JSONArray route = new JSONArray();
        int lines = Math.max(2, 400 / Math.max(20, spacing));
        for (int i = 0; i <= lines; i++) {
            double across = -200 + i * 400.0 / lines;
            for (int end = 0; end < 2; end++) {
                double along = ((i % 2 == 0) == (end == 0)) ? -200 : 200;
                double north = eastWest ? across : along, east = eastWest ? along : across;
                route.put(new JSONArray().put(lat + north * dLat).put(lon + east * dLon));
            }
        }
        return route;
    }

    // ---- feed providers ------------------------------------------------------------------------

    private byte[] feedKey(JSONObject root) throws IOException {
        String name = root.optString("feed_codec_key_file");
        File file = !name.isEmpty()
                ? (new File(name).isAbsolute() || data == null ? new File(name)
                : new File(data.getAbsoluteFile().getParentFile(), name))
                : new File(System.getProperty("ixtarex.feedKey", "src/main/res/raw/feed_codec_key"));
        byte[] key = Files.readAllBytes(file.toPath());
        if (key.length < 32) throw new IOException("feed key shorter than 32 bytes");
        return java.util.Arrays.copyOf(key, 32);
    }

    private Reply pokemod(JSONObject root, String path, byte[] raw) throws Exception {
        if (!path.equals("/api/v1/pokemon/by_distance_filter")) throw new Refusal(404, "not_found");
        JSONObject body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        double lat = body.getDouble("player_latitude"), lng = body.getDouble("player_longitude");
        JSONObject range = body.optJSONObject("distance_range");
        String attr = body.optString("client_attr", "");
        Set<String> excluded = new HashSet<>();
        JSONArray exclude = body.optJSONArray("exclude_encounter_ids");
        for (int i = 0; exclude != null && i < exclude.length(); i++) excluded.add(exclude.getString(i));
        List<JSONObject> found = spawns(root, lat, lng, range == null ? 0 : range.getDouble("radius"),
                ints(body.optJSONArray("pokemons")),
                body.optJSONObject("global_settings") == null ? 0
                        : body.getJSONObject("global_settings").optDouble("iv", 0),
                0, attr.isEmpty() ? null : attr);
        JSONArray pokemons = new JSONArray();
        for (JSONObject spawn : found) {
            if (pokemons.length() >= body.getInt("limit")) break;
            if (excluded.contains(spawn.getString("id"))) continue;
            JSONObject item = new JSONObject().put("encounter_id", spawn.getString("id"))
                    .put("pokemon_id", spawn.getInt("species"))
                    .put("latitude", spawn.getDouble("lat")).put("longitude", spawn.getDouble("lon"))
                    .put("despawn_timestamp", spawn.getLong("expiry"));
            copyStats(spawn, item);
            pokemons.put(item);
        }
        String plain = new JSONObject().put("status", "success")
                .put("data", new JSONObject().put("pokemons", pokemons)).toString();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(plain.getBytes(StandardCharsets.UTF_8));
        }
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(feedKey(root), "AES"),
                new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(zipped.toByteArray());
        byte[] framed = new byte[12 + sealed.length];
        System.arraycopy(nonce, 0, framed, 0, 12);
        System.arraycopy(sealed, 0, framed, 12, sealed.length);
        return new Reply(200, "text/plain; charset=utf-8", ("pk+md"
                + Base64.getEncoder().encodeToString(framed) + "=.").getBytes(StandardCharsets.US_ASCII));
    }

    private static Cipher pgsharpCipher(JSONObject root, int mode) throws Exception {
        String wire = root.optString("pgsharp_wire_key");
        if (wire.isEmpty()) throw new Refusal(500, "no_wire_key");
        byte[] key = Base64.getMimeDecoder().decode(wire);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest(key)));
        return cipher;
    }

    private Reply pgsharp(JSONObject root, String path, byte[] raw) throws Exception {
        if (!path.equals("/peanuts")) throw new Refusal(404, "not_found");
        JSONObject body = new JSONObject(new String(pgsharpCipher(root, Cipher.DECRYPT_MODE)
                .doFinal(raw), StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject();
        if ("link".equals(body.optString("action"))) {
            int mask = random.nextInt(0x10000);
            String token = hex(randomBytes(16));
            pgsharpMasks.put(token, mask);
            JSONArray markers = new JSONArray();
            for (int i = 0; i < 32; i++) {
                int latE6 = 1_000_000 + random.nextInt(80_000_000);
                int lonE6 = 1_000_000 + random.nextInt(170_000_000);
                markers.put(new JSONArray().put(latE6 ^ mask).put(lonE6 ^ mask)
                        .put((latE6 + 0.5) / 1_000_000D).put((lonE6 + 0.5) / 1_000_000D));
            }
            JSONObject envelope = new JSONObject().put("token", token);
            if (!root.optString("pgsharp_player").isEmpty())
                envelope.put("playerId", root.getString("pgsharp_player"));
            reply.put("status", "ok").put("envelope", envelope).put("markers", markers);
        } else if ("nearby".equals(body.optString("action"))) {
            JSONObject envelope = body.optJSONObject("envelope");
            Integer mask = envelope == null ? null : pgsharpMasks.get(envelope.optString("token"));
            if (mask == null) {
                reply.put("status", "denied");
            } else {
                String player = body.optString("player", "");
                List<JSONObject> found = spawns(root, body.getDouble("lat"), body.getDouble("lng"),
                        body.optDouble("radius", 0), ints(body.optJSONArray("species")),
                        body.optDouble("min_iv", 0), body.optInt("min_cp", 0),
                        player.isEmpty() ? null : player);
                JSONArray pokemons = new JSONArray();
                for (JSONObject spawn : found.subList(0, Math.min(body.optInt("limit", 500), found.size()))) {
                    JSONObject item = new JSONObject().put("id", spawn.getString("id"))
                            .put("species", spawn.getInt("species"))
                            .put("lat_e6", (int) Math.round(spawn.getDouble("lat") * 1_000_000D) ^ mask)
                            .put("lon_e6", (int) Math.round(spawn.getDouble("lon") * 1_000_000D) ^ mask)
                            .put("despawn", spawn.getLong("expiry"));
                    copyStats(spawn, item);
                    pokemons.put(item);
                }
                reply.put("status", "ok").put("pokemons", pokemons);
            }
        } else {
            reply.put("status", "unknown_action");
        }
        return new Reply(200, "application/octet-stream", pgsharpCipher(root, Cipher.ENCRYPT_MODE)
                .doFinal(reply.toString().getBytes(StandardCharsets.UTF_8)));
    }

    // ---- routing, weather, sprites -------------------------------------------------------------

    private static Reply walk(String path) throws Exception {
        String prefix = "/routed-foot/route/v1/driving/";
        if (!path.startsWith(prefix)) throw new Refusal(404, "not_found");
        String[] ends = URLDecoder.decode(path.substring(prefix.length()), StandardCharsets.UTF_8).split(";");
        String[] a = ends[0].split(","), b = ends[1].split(",");
        double lng1 = Double.parseDouble(a[0]), lat1 = Double.parseDouble(a[1]);
        double lng2 = Double.parseDouble(b[0]), lat2 = Double.parseDouble(b[1]);
        double distance = metres(lat1, lng1, lat2, lng2);
        int steps = (int) Math.max(1, Math.min(2000, Math.ceil(distance / 50)));
        JSONArray line = new JSONArray();
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            line.put(new JSONArray().put(lng1 + (lng2 - lng1) * t).put(lat1 + (lat2 - lat1) * t));
        }
        JSONObject route = new JSONObject().put("distance", distance).put("duration", distance / 1.4)
                .put("weight", distance / 1.4).put("weight_name", "duration")
                .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", line));
        return Reply.json(200, new JSONObject().put("code", "Ok")
                .put("routes", new JSONArray().put(route))
                .put("waypoints", new JSONArray()
                        .put(new JSONObject().put("location", new JSONArray().put(lng1).put(lat1)))
                        .put(new JSONObject().put("location", new JSONArray().put(lng2).put(lat2)))));
    }

    private static Reply weather(JSONObject root, String path, Map<String, String> query) throws Exception {
        if (!path.equals("/v1/forecast")) throw new Refusal(404, "not_found");
        double lat = Double.parseDouble(query.get("latitude"));
        double lon = Double.parseDouble(query.get("longitude"));
        String zone = zone(root, lat, lon);
        int offset = ZoneId.of(zone).getRules().getOffset(Instant.now()).getTotalSeconds();
        return Reply.json(200, new JSONObject().put("latitude", lat).put("longitude", lon)
                .put("timezone", zone).put("utc_offset_seconds", offset)
                .put("timezone_abbreviation", ZoneId.of(zone).getRules().getOffset(Instant.now()).getId()));
    }

    /** The zone of the nearest hotspot within 100 km, else the nominal zone of the longitude. */
    private static String zone(JSONObject root, double lat, double lon) throws JSONException {
        JSONObject best = nearest(root.optJSONArray("hotspots"), lat, lon, 100_000);
        if (best != null) return best.getString("zone");
        int hours = (int) Math.max(-12, Math.min(12, Math.round(lon / 15)));
        return hours == 0 ? "UTC" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours);
    }

    private static Reply sprite(String path) throws Exception {
        if (!path.startsWith("/PokeAPI/sprites/") || !path.endsWith(".png")) throw new Refusal(404, "not_found");
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        int species = Integer.parseInt(name);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(path.contains("/shiny/") ? new Color(0xFFC83C)
                : Color.getHSBColor((species * 0.618034f) % 1f, 0.6f, 0.9f));
        g.fillOval(8, 8, 80, 80);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private byte[] randomBytes(int size) {
        byte[] out = new byte[size];
        random.nextBytes(out);
        return out;
    }

    /** The place (with "lat", "lon") nearest to the point within so many metres, or null. */
    static JSONObject nearest(JSONArray places, double lat, double lon, double withinMetres) throws JSONException {
        JSONObject best = null;
        for (int i = 0; places != null && i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double d = metres(lat, lon, place.getDouble("lat"), place.getDouble("lon"));
            if (d <= withinMetres) { withinMetres = d; best = place; }
        }
        return best;
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return out;
    }
}
