/*
 * Fetches sightings near the avatar from a paged POST endpoint, groups those with species id 415
 * into nests, and stores the result as one journal record. The request body is built on the
 * calling thread from the avatar position. A single background thread then loops over pages,
 * sending the ids it has already seen as exclusions, until a page is empty or the loop stops
 * early. The collected points go to NestGeometry.calculate and are sorted nearest first. The
 * result is saved through JournalDb and then passed to NestPlaces.enrich. The shared busy flag
 * allows only one run at a time, and status holds progress text for the UI to read, changing at
 * each stage.
 */
package app.ixtarex;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Runs the paged Combee query, deduplicates encounters, clusters them into nests and stores the result. */
final class NestSearch {
    /**
     * A single worker thread runs calculations one after another, and the busy flag also rejects a
     * second request while one is running.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Claimed by compareAndSet in calculate and cleared on every exit path: after a failed
     * preparation, or in the worker's finally block.
     */
    static final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Volatile so that text written by the worker thread is visible to whichever thread displays
     * it.
     */
    static volatile String status = "";

    /**
     * Builds the body for the first page: limit 500, since 0, and no exclusions. calculate later
     * overwrites exclude_encounter_ids before each page and may lower the limit.
     */
    static JSONObject request(double lat, double lon) throws JSONException {
        return new JSONObject()
                .put("player_latitude", lat).put("player_longitude", lon)
                .put("pokemons", new JSONArray().put(new JSONObject().put("id", 415).put("iv", 0)))
                .put("global_settings", new JSONObject().put("iv", 0))
                .put("since_timestamp", 0).put("limit", 500)
                .put("exclude_encounter_ids", new JSONArray());
    }

    /**
     * Copies at most the first 100 ids in the set's iteration order. With the LinkedHashSet used
     * in calculate these are the earliest ids seen, so ids seen after the hundredth are never
     * excluded.
     */
    static JSONArray exclusions(Set<String> ids) {
        JSONArray array = new JSONArray();
        for (String id : ids) {
            if (array.length() == 100) break;
            array.put(id);
        }
        return array;
    }

    static void calculate(Context context, int radius) {
        // The access check runs before the flag is claimed, so a denied call returns without ever
        // setting busy. A call made while a run is active also returns without doing anything.
        if (!ProAccess.require(context) || !busy.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        status = UiStrings.t("Consultando Combee en Pokemod…");
        final String requestBody;
        try {
            // The position is read on the caller's thread before the handoff. A null position
            // becomes an IllegalArgumentException so that its message becomes the status, while
            // any other error gets generic text.
            double[] point = NativeGpsService.feedPosition();
            if (point == null) {
                throw new IllegalArgumentException(
                        UiStrings.t("Espera la ubicación del avatar para ordenar los nidos."));
            }
            requestBody = request(point[0], point[1]).toString();
        } catch (Exception error) {
            status = error instanceof IllegalArgumentException
                    ? error.getMessage() : UiStrings.t("No se pudo preparar la búsqueda");
            // Even a failed preparation is journaled with its radius, so the attempt and its
            // reason appear in the stored history.
            saveFailure(app, radius, status);
            busy.set(false);
            return;
        }
        IO.execute(() -> {
            try {
                JSONObject best = new JSONObject();
                try {
                    // The body is reparsed from its string form so this mutable JSONObject belongs
                    // only to this task.
                    JSONObject request = new JSONObject(requestBody);
                    List<NestGeometry.Point> all = new ArrayList<>();
                    Set<String> seen = new LinkedHashSet<>();
                    boolean reduced = false, partial = false;
                    String partialReason = "";
                    int pages = 0;
                    // The deadline is 120 s on the monotonic clock, and the loop also stops at 100
                    // pages. Reaching either limit keeps what was gathered and marks it partial
                    // instead of failing.
                    long end = SystemClock.elapsedRealtime() + 120_000L;
                    while (true) {
                        // Access is checked again before every page. Losing it aborts the whole
                        // run as an IOException, whose message becomes the status.
                        if (!ProAccess.allowed(app)) throw new IOException(
                                UiStrings.t("Esta función requiere Ixtarex Pro."));
                        if (SystemClock.elapsedRealtime() >= end || pages >= 100) {
                            partial = true;
                            partialReason = UiStrings.t(
                                    "La consulta llegó al límite de tiempo o de páginas; vuelve a calcular para actualizarla.");
                            break;
                        }
                        // Exclusions are refreshed before every request, including the retry that
                        // follows a 500 response.
                        request.put("exclude_encounter_ids", exclusions(seen));
                        HttpURLConnection connection = (HttpURLConnection) new URL(
                                "https://meal.pokemod.dev/api/v1/pokemon/by_distance_filter")
                                .openConnection();
                        connection.setConnectTimeout(15_000);
                        connection.setReadTimeout(15_000);
                        // With redirects disabled, a 3xx reply shows up as a code other than 200
                        // and fails the page.
                        connection.setInstanceFollowRedirects(false);
                        connection.setUseCaches(false);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("User-Agent", "Ixtarex/0.19.2");
                        JSONArray page;
                        try {
                            try {
                                byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
                                // The exact byte length is set before the output stream is opened,
                                // so the body goes out with a fixed Content-Length.
                                connection.setFixedLengthStreamingMode(body.length);
                                try (OutputStream out = connection.getOutputStream()) {
                                    out.write(body);
                                }
                                int code = connection.getResponseCode();
                                // The first HTTP 500 lowers the limit to 20 and retries the same
                                // page. The continue still passes through the finally block, so
                                // the connection is disconnected and pages is not incremented. A
                                // second 500 throws.
                                if (code == 500 && !reduced) {
                                    reduced = true;
                                    request.put("limit", 20);
                                    continue;
                                }
                                if (code != 200) throw new IOException("Proveedor HTTP " + code);
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                try (InputStream input = connection.getInputStream()) {
                                    byte[] buffer = new byte[8192];
                                    for (int read; (read = input.read(buffer)) != -1; ) {
                                        // The body is capped at 1,048,576 bytes, and the cap is
                                        // checked before each chunk is appended.
                                        if (output.size() + read > 1_048_576) {
                                            throw new IOException("Respuesta demasiado grande");
                                        }
                                        output.write(buffer, 0, read);
                                    }
                                }
                                page = PokemodFeed.decode(app, output.toString("UTF-8"), "");
                            } catch (Exception error) {
                                // Without any encounter there is nothing partial to keep.
                                if (seen.isEmpty()) throw error;
                                // Once some encounters are held, a failing page ends the loop with
                                // the data so far. An IOException message such as "Proveedor HTTP
                                // 503" becomes the partial reason.
                                partial = true;
                                partialReason = error instanceof IOException ? error.getMessage()
                                        : UiStrings.t("No se pudo leer otra página del proveedor.");
                                break;
                            }
                        } finally {
                            connection.disconnect();
                        }
                        pages++;
                        // added counts ids new to seen for every species, but only species 415
                        // becomes a point, so a page holding only other species still counts as
                        // progress.
                        int added = 0;
                        for (int i = 0; i < page.length(); i++) {
                            JSONObject observation = page.getJSONObject(i);
                            String encounter = observation.getString("encounter_id");
                            if (seen.add(encounter)) added++;
                            if (observation.optInt("species_id") != 415) continue;
                            all.add(new NestGeometry.Point(encounter,
                                    observation.getDouble("latitude"),
                                    observation.getDouble("longitude"),
                                    observation.getLong("expires_at")));
                        }
                        status = "Consulta global · " + seen.size()
                                + UiStrings.t(" encuentros recibidos · página ")
                                + pages;
                        // An empty page is the normal end. A non-empty page with no new ids means
                        // the provider sent back ids that are already known.
                        if (page.length() == 0) break;
                        if (added == 0) {
                            partial = true;
                            partialReason = UiStrings.t(
                                    "El proveedor admite como máximo 100 IDs de exclusión y repitió la página; no permitió obtener más encuentros con esta consulta.");
                            break;
                        }
                    }
                    // now is in whole seconds. The same value is given to NestGeometry and
                    // compared with each point's expires.
                    long now = System.currentTimeMillis() / 1000L;
                    List<NestGeometry.Group> groups = NestGeometry.calculate(all, radius, now);
                    JSONArray nests = new JSONArray();
                    Set<String> fresh = new HashSet<>();
                    // all can hold the same encounter twice, because points are added whether or
                    // not the id was new, so fresh counts each id once. Example: ids A, A, B with
                    // A unexpired and B expired gives current = 1.
                    int current = 0;
                    for (NestGeometry.Point point : all) {
                        if (point.expires > now && fresh.add(point.id)) current++;
                    }
                    // Sorted by distance from the position captured at the start, not from
                    // wherever the avatar is now.
                    NestGeometry.nearestFirst(groups, request.getDouble("player_latitude"),
                            request.getDouble("player_longitude"));
                    for (NestGeometry.Group group : groups) {
                        JSONArray members = new JSONArray();
                        for (NestGeometry.Point point : group.points) {
                            members.put(new JSONObject()
                                    .put("id", point.id).put("expires", point.expires)
                                    .put("lat", point.lat).put("lon", point.lon));
                        }
                        // Locale.US keeps a dot as the decimal separator in the zone name whatever
                        // the device locale is.
                        nests.put(new JSONObject()
                                .put("name", String.format(Locale.US, "Zona %.5f, %.5f", group.lat, group.lon))
                                .put("lat", group.lat).put("lon", group.lon)
                                .put("count", group.points.size()).put("area", group.area)
                                .put("density", group.perHectare())
                                .put("active_until", group.activeUntil)
                                .put("members", members));
                    }
                    // count stores the distinct unexpired encounters, not the number of points,
                    // while each nest keeps its own member count.
                    best.put("radius", radius)
                            .put("center_lat", request.getDouble("player_latitude"))
                            .put("center_lon", request.getDouble("player_longitude"))
                            .put("range_km", 0).put("global", true).put("pages", pages)
                            .put("partial_reason", partialReason)
                            .put("count", current).put("partial", partial)
                            .put("reduced", reduced).put("nests", nests);
                    // The id returned for the stored record is handed to NestPlaces.enrich, which
                    // runs on this worker thread before busy is released.
                    long id = JournalDb.get(app).calculation(best);
                    status = groups.size() + UiStrings.t(" posibles nidos · ")
                            + current + " Combee vigentes" + (partial ? " · muestra limitada" : "");
                    NestPlaces.enrich(app, id);
                } catch (Exception error) {
                    // An IOException carries text meant for the user, so it is shown as is. JSON
                    // errors and other failures get a generic message.
                    status = error instanceof IOException ? error.getMessage()
                            : UiStrings.t("No se pudo interpretar la respuesta del proveedor");
                    saveFailure(app, radius, status);
                }
            } finally {
                // busy is released whatever the outcome, so the next calculate can start.
                busy.set(false);
            }
        });
    }

    /**
     * Writes an error record holding the radius and the message. Runtime and JSON failures are
     * swallowed so a failing journal neither escapes the worker nor replaces the status already
     * set.
     */
    private static void saveFailure(Context context, int radius, String message) {
        try {
            JournalDb.get(context).calculation(
                    new JSONObject().put("radius", radius).put("error", message));
        } catch (RuntimeException | JSONException ignored) {
            // Nothing more can be persisted if local storage is unavailable.
        }
    }
}
