/*
 * Buffers nearby wild sightings and fully known IV captures in static collections and posts them
 * periodically in one batch. A main-thread loop created by start calls collect every 5 s and flush
 * every twelfth tick, about once a minute; capture is called separately for each result. All
 * buffer access is synchronized on the class. flush clears the buffers and then hands the JSON to
 * a single background thread, so posts run in order off the main thread. Each batch keeps only
 * points inside a square of SPREAD degrees around an anchor.
 */
package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CommunityShare {
    private static final double SPREAD = 0.045; // about five kilometers

    /**
     * Keyed by the row ID without its first two characters; each value is {species, lat, lon,
     * elapsed ms at collection}.
     */
    private static final LinkedHashMap<String, double[]> wild = new LinkedHashMap<>();
    private static final HashMap<String, String> spawns = new HashMap<>();
    private static final List<JSONObject> ivs = new ArrayList<>();
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable loop;

    static boolean enabled(Context context) {
        return true;
    }

    static synchronized void collect(Context context) {
        if (!enabled(context)) return;
        long now = SystemClock.elapsedRealtime();
        for (NearbyMapData.Row r : NearbyMapData.snapshot(now)) {
            // Only kind-3 rows that have a species are kept, and the buffer stops growing at 400
            // entries until the next flush.
            if (r.kind == 3 && r.species > 0 && wild.size() < 400) {
                String key = r.id.substring(2);
                wild.put(key, new double[] {r.species, r.lat, r.lon, now});
                if (!r.spawn.isEmpty()) spawns.put(key, r.spawn);
            }
        }
    }

    // Location comes from the feed position, or else from exactly one recent sighting of the species.
    static synchronized void capture(Context context, CaptureResult result) {
        // Only results with all three IVs known are accepted, and at most 20 are held per batch.
        if (!enabled(context) || result.speciesId < 1 || result.attack < 0
                || result.defense < 0 || result.stamina < 0 || ivs.size() >= 20) return;
        double[] point = NativeGpsService.feedPosition();
        if (point == null) {
            long now = SystemClock.elapsedRealtime();
            int matches = 0;
            double[] match = null;
            for (double[] sighting : wild.values()) {
                // A sighting counts if it is the same species and was collected less than two
                // minutes ago.
                if ((int) sighting[0] == result.speciesId && now - sighting[3] < 120_000) {
                    matches++;
                    match = sighting;
                }
            }
            // Zero or several matches leave the location ambiguous, so the result is dropped.
            if (matches != 1) return;
            point = new double[] {match[1], match[2]};
        }
        try {
            ivs.add(new JSONObject().put("species", result.speciesId).put("attack", result.attack)
                    .put("defense", result.defense).put("stamina", result.stamina)
                    .put("lat", point[0]).put("lng", point[1]));
        } catch (JSONException ignored) {}
    }

    static void flush(Context context) {
        JSONArray wildSnapshot = new JSONArray();
        JSONArray ivSnapshot = new JSONArray();
        synchronized (CommunityShare.class) {
            if (!enabled(context) || (wild.isEmpty() && ivs.isEmpty())) return;
            // The most recent sighting (or IV report) anchors the batch area.
            double[] anchor = null;
            for (double[] point : wild.values()) anchor = point;
            // The last IV report's position becomes the anchor only when there are no sightings;
            // index 0 is never read by near.
            if (anchor == null && !ivs.isEmpty()) {
                anchor = new double[] {0,
                        ivs.get(ivs.size() - 1).optDouble("lat"),
                        ivs.get(ivs.size() - 1).optDouble("lng")};
            }
            try {
                for (Map.Entry<String, double[]> entry : wild.entrySet()) {
                    double[] point = entry.getValue();
                    if (near(point[1], point[2], anchor)) {
                        JSONObject item = new JSONObject().put("id", entry.getKey())
                                .put("species", (int) point[0])
                                .put("lat", point[1]).put("lng", point[2]);
                        String spawn = spawns.get(entry.getKey());
                        if (spawn != null) item.put("spawnpoint", spawn);
                        wildSnapshot.put(item);
                    }
                }
                for (JSONObject iv : ivs) {
                    if (near(iv.optDouble("lat"), iv.optDouble("lng"), anchor)) {
                        ivSnapshot.put(iv);
                    }
                }
            } catch (JSONException ignored) {}
            // Buffers are cleared even for points outside the area, so far-off points are
            // discarded rather than retried.
            wild.clear();
            spawns.clear();
            ivs.clear();
        }
        // Checked outside the lock, because the snapshots are local to this call.
        if (wildSnapshot.length() == 0 && ivSnapshot.length() == 0) return;
        Context app = context.getApplicationContext();
        // Failures in the signed POST are swallowed, and the batch is not requeued.
        sender.execute(() -> {
            try {
                ApiClient.signed(app, "POST", "/v1/community/sightings",
                        new JSONObject().put("wild", wildSnapshot).put("ivs", ivSnapshot));
            } catch (Exception ignored) {
            }
        });
    }

    private static boolean near(double lat, double lng, double[] anchor) {
        return Math.abs(lat - anchor[1]) <= SPREAD
                && Math.abs(lng - anchor[2]) <= SPREAD;
    }

    static void start(Context context) {
        // Calling start again replaces any earlier loop instead of running two.
        stop();
        Context app = context.getApplicationContext();
        loop = new Runnable() {
            // Per-loop counter, reset whenever start builds a new Runnable.
            int ticks;
            @Override public void run() {
                collect(app);
                if (++ticks % 12 == 0) flush(app);
                // Reposts itself after its work, so ticks are 5 s plus run time apart.
                handler.postDelayed(this, 5000);
            }
        };
        handler.postDelayed(loop, 5000);
    }

    static void stop() {
        if (loop != null) handler.removeCallbacks(loop);
        loop = null;
    }
}
