/*
 * Fills in address details for the nests of a stored calculation on one background thread. It also
 * builds a cached, rate-limited tag query to the Overpass interpreter, whose response
 * NestPlace.parse turns into place fields. enrich reads the calculation from JournalDb and
 * reverse-geocodes each valid nest below address_version 2. NestPlace.address writes into the nest
 * object, and the whole calculation is saved after each nest. The pending set keeps a calculation
 * from being queued again while its run is outstanding.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class NestPlaces {
    private static final boolean EXTERNAL_LOOKUP_ENABLED = false;
    /**
     * A single worker thread runs all enrichment jobs one after another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Synchronized because enrich adds from the caller's thread while the worker removes.
     */
    private static final Set<Long> pending = Collections.synchronizedSet(new HashSet<>());
    /**
     * An elapsedRealtime instant before which lookup makes no network request.
     */
    private static long nextLookup;

    static void enrich(Context context, long calculationId) {
        // add returns false when the id is already queued or running, so a second request is
        // dropped.
        if (!pending.add(calculationId)) return;
        // The application context is captured so the queued task does not hold on to the caller's
        // context.
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            try {
                JSONObject calculation = JournalDb.get(app).calculationData(calculationId);
                if (calculation == null) return;
                JSONArray nests = calculation.optJSONArray("nests");
                if (nests == null) return;
                for (int i = 0; i < nests.length(); i++) {
                    // The calculation is re-read each pass so the loop stops once it has been
                    // deleted. Edits still go into the copy read at the start.
                    if (JournalDb.get(app).calculationData(calculationId) == null) break;
                    JSONObject nest = nests.getJSONObject(i);
                    double latitude = nest.optDouble("lat");
                    double longitude = nest.optDouble("lon");
                    // Nests missing lat or lon get NaN from optDouble and are skipped, like any
                    // coordinates TravelMath.valid rejects.
                    if (!TravelMath.valid(latitude, longitude)) continue;
                    if (nest.optInt("address_version") < 2 && Geocoder.isPresent()) try {
                        Geocoder geocoder = new Geocoder(app, new Locale(UiStrings.language()));
                        CompletableFuture<List<Address>> answer = new CompletableFuture<>();
                        // From API 33 the listener is used, and an error completes with an empty
                        // list so the wait below ends at once. Older devices block this worker on
                        // the synchronous call.
                        if (Build.VERSION.SDK_INT >= 33) {
                            geocoder.getFromLocation(latitude, longitude, 1, new Geocoder.GeocodeListener() {
                                @Override public void onGeocode(List<Address> addresses) { answer.complete(addresses); }
                                @Override public void onError(String errorMessage) { answer.complete(Collections.emptyList()); }
                            });
                        } else {
                            answer.complete(geocoder.getFromLocation(latitude, longitude, 1));
                        }
                        // Waits at most five seconds. A timeout throws into the catch below and
                        // leaves the nest unchanged.
                        List<Address> addresses = answer.get(5, java.util.concurrent.TimeUnit.SECONDS);
                        if (addresses != null && !addresses.isEmpty()) {
                            NestPlace.address(nest, addresses.get(0));
                        }
                    } catch (Exception ignored) {
                        // Geocoding is best-effort.
                    }
                    // Saves after every nest, even when geocoding failed, so finished nests
                    // persist if a later one throws.
                    JournalDb.get(app).updateCalculation(calculationId, calculation);
                }
            } catch (Exception ignored) {
                // Enrichment is best-effort.
            } finally {
                // Runs on every path so the calculation can be queued again.
                pending.remove(calculationId);
            }
        });
    }

    /**
     * Overpass QL: is_in collects the areas containing the point, the filters keep the candidate
     * kinds plus the country boundary, and "out tags" returns only tags. Locale.US forces a
     * decimal point in the six-decimal coordinates. Invalid coordinates throw.
     */
    static String query(double latitude, double longitude) {
        if (!TravelMath.valid(latitude, longitude)) throw new IllegalArgumentException("Invalid location");
        return String.format(Locale.US,
            "[out:json][timeout:12][maxsize:16777216];is_in(%.6f,%.6f)->.a;(area.a[\"leisure\"~\"^(park|garden|nature_reserve|recreation_ground)$\"];area.a[\"landuse\"~\"^(forest|recreation_ground)$\"];area.a[\"natural\"=\"wood\"];area.a[\"place\"=\"square\"];area.a[\"boundary\"=\"national_park\"];area.a[\"tourism\"=\"zoo\"];area.a[\"admin_level\"=\"2\"];);out tags;",
            latitude, longitude);
    }

    private static JSONObject lookup(Context context, double latitude, double longitude) throws Exception {
        SharedPreferences cache = context.getSharedPreferences("nest_places", Context.MODE_PRIVATE);
        // Coordinates rounded to six decimals share one cache entry.
        String key = String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
        JSONObject entry = new JSONObject(cache.getString(key, "{}"));
        // Entries stay fresh for seven days (604,800,000 ms). A missing key parses as "{}" with
        // time 0, so it counts as expired.
        if (System.currentTimeMillis() - entry.optLong("time") < 7L * 24 * 60 * 60 * 1000) {
            return entry.optJSONObject("place");
        }
        // Returns null while spacing is active: 1.5 s between requests, or 5 minutes after a
        // non-200 reply.
        if (SystemClock.elapsedRealtime() < nextLookup) return null;
        nextLookup = SystemClock.elapsedRealtime() + 1500;

        HttpURLConnection connection =
            (HttpURLConnection) new URL("https://overpass-api.de/api/interpreter").openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        // A redirect is not HTTP_OK, so it is treated as a failure with the five-minute pause.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", "Ixtarex/0.23.2 geographic-place-preview");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try {
            byte[] body = ("data=" + URLEncoder.encode(query(latitude, longitude), "UTF-8"))
                .getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                nextLookup = SystemClock.elapsedRealtime() + 5L * 60 * 1000;
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Bodies over 262,144 bytes throw out of lookup and are not cached.
                    if (bytes.size() + count > 262144) throw new IOException("Place response too large");
                    bytes.write(buffer, 0, count);
                }
            }
            JSONObject place = NestPlace.parse(new JSONObject(bytes.toString("UTF-8")));
            SharedPreferences.Editor editor = cache.edit();
            // At 128 entries, one key is removed before the new one is stored. It is the first key
            // in getAll's iteration order.
            if (cache.getAll().size() >= 128) {
                Iterator<String> oldest = cache.getAll().keySet().iterator();
                if (oldest.hasNext()) editor.remove(oldest.next());
            }
            editor.putString(key, new JSONObject().put("time", System.currentTimeMillis())
                .put("place", place).toString()).apply();
            return place;
        } finally {
            // Releases the connection on success, early return and exception alike.
            connection.disconnect();
        }
    }
}
