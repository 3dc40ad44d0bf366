package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;

final class PlaceTimeCache {
    private static final String KEY = "place_time_zones_v1";
    private static final long MONTH = 30L * 24L * 60L * 60_000L;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final ExecutorService worker = new java.util.concurrent.ThreadPoolExecutor(
            2, 2, 0L, java.util.concurrent.TimeUnit.SECONDS,
            new java.util.concurrent.ArrayBlockingQueue<>(64), runnable -> {
                Thread thread = new Thread(runnable, "IxtarexPlaceClock");
                thread.setDaemon(true);
                return thread;
            }, new java.util.concurrent.ThreadPoolExecutor.DiscardPolicy());

    private static String key(double latitude, double longitude) {
        return String.format(java.util.Locale.US, "%.6f,%.6f", latitude, longitude);
    }

    private static org.json.JSONObject data(Context context) {
        try {
            return new org.json.JSONObject(FeedStore.prefs(context).getString(KEY, "{}"));
        } catch (Exception ignored) {
            return new org.json.JSONObject();
        }
    }

    static synchronized String cached(Context context, double latitude, double longitude) {
        org.json.JSONObject entry = data(context).optJSONObject(key(latitude, longitude));
        String zone = entry == null ? "" : entry.optString("zone");
        try { HotspotTime.zone(zone); return zone; }
        catch (RuntimeException ignored) { return ""; }
    }

    static synchronized boolean fresh(Context context, double latitude, double longitude) {
        org.json.JSONObject entry = data(context).optJSONObject(key(latitude, longitude));
        long created = entry == null ? 0L : entry.optLong("at");
        long now = System.currentTimeMillis();
        return created > 0L && now >= created && now - created < MONTH;
    }

    static synchronized void remember(Context context, double latitude, double longitude,
            String zoneId) {
        try {
            HotspotTime.zone(zoneId);
            org.json.JSONObject map = data(context);
            String cacheKey = key(latitude, longitude);
            while (map.length() >= 1_024 && !map.has(cacheKey))
                map.remove(map.keys().next());
            map.put(cacheKey, new org.json.JSONObject()
                    .put("zone", zoneId)
                    .put("at", System.currentTimeMillis()));
            FeedStore.prefs(context).edit().putString(KEY, map.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    static void resolve(Context context, double latitude, double longitude,
            java.util.function.Consumer<String> callback) {
        Context app = context.getApplicationContext();
        worker.execute(() -> {
            String zone = cached(app, latitude, longitude);
            if (!fresh(app, latitude, longitude)) {
                try {
                    String fetched = ApiClient.get("/v1/places/timezone?lat=" + Double.toString(latitude)
                            + "&lon=" + Double.toString(longitude)).getString("zone");
                    HotspotTime.zone(fetched);
                    try { remember(app, latitude, longitude, fetched); }
                    catch (Exception ignored) { }
                    zone = fetched;
                } catch (Exception ignored) { /* a stale valid value remains usable */ }
            }
            String resolved = zone;
            main.post(() -> callback.accept(resolved));
        });
    }
}
