/*
 * Keeps process-wide per-provider switches and a short queue of poll outcomes, both guarded by the
 * class monitor. refresh fetches the switches from the server at most once per throttle window.
 * result queues outcomes, and report sends the queued batch at most every five minutes and then
 * clears it. Network calls run outside the lock.
 */
package app.ixtarex;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Polling switches per provider. Missing state fails open. */
final class FeedProviders {
    static final String POKEMOD = "pokemod", PGSHARP = "pgsharp";
    private static final Map<String, Boolean> enabled = new HashMap<>();
    private static final List<JSONObject> results = new ArrayList<>();
    private static long nextRefresh, nextReport;

    static synchronized boolean enabled(String provider) {
        Boolean value = enabled.get(provider);
        // A provider the server never named, including every provider before the first successful
        // refresh, counts as enabled.
        return value == null || value;
    }

    static void refresh() {
        long now = SystemClock.elapsedRealtime();
        synchronized (FeedProviders.class) {
            if (now < nextRefresh) return;
            // The window advances before the request, so concurrent callers skip the fetch and a
            // failed fetch waits 60 seconds before the next try.
            nextRefresh = now + 60_000;
        }
        try {
            JSONObject response = ApiClient.get("/v1/feed/providers");
            JSONObject providers = response.getJSONObject("providers");
            synchronized (FeedProviders.class) {
                // The map is replaced wholesale, so a provider missing from the response reverts
                // to enabled.
                enabled.clear();
                Iterator<String> keys = providers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    enabled.put(key, providers.getBoolean(key));
                }
                // ttl seconds are clamped to 30..600: ttl 5 waits 30 s, ttl 3600 waits 600 s, and
                // a missing ttl waits 60 s.
                nextRefresh = now + Math.max(30, Math.min(600,
                        response.optInt("ttl", 60))) * 1_000L;
            }
        } catch (Exception ignored) { // Retain the last known server switches.
        }
    }

    static synchronized void result(String provider, boolean ok, String reason) {
        // The oldest entry goes first, so the queue holds the newest 20.
        if (results.size() >= 20) results.remove(0);
        try {
            results.add(new JSONObject().put("provider", provider).put("ok", ok)
                    .put("error", !ok && reason != null && reason.length() > 120
                            ? reason.substring(0, 120) : !ok && reason != null ? reason : ""));
        } catch (Exception ignored) {
        }
    }

    static void report(Context context) {
        long now = SystemClock.elapsedRealtime();
        JSONArray batch = new JSONArray();
        synchronized (FeedProviders.class) {
            if (now < nextReport || results.isEmpty()) return;
            // The queue is cleared before sending, so a failed POST loses that batch and the next
            // attempt waits five minutes.
            nextReport = now + 300_000;
            for (JSONObject item : results) batch.put(item);
            results.clear();
        }
        try {
            ApiClient.signed(context, "POST", "/v1/feed/report",
                    new JSONObject().put("results", batch));
        } catch (Exception ignored) {
        }
    }
}
