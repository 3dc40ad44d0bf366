/*
 * Keeps running statistics for one route session: capture, shiny, dust and spin counts as
 * differences from the journal totals read when the session started, plus distance walked from GPS
 * samples and active time with paused spans removed. observe is called repeatedly with the current
 * session id. A new id resets everything, and the same id refreshes the totals only when the
 * journal revision changes. An empty id is tolerated for a few calls before the session is
 * dropped. All state is static and shared, and is changed only inside the synchronized observe and
 * clear.
 */
package app.ixtarex;

import android.content.Context;
import android.os.SystemClock;

import org.json.JSONObject;

final class RouteStats {
    static final class Live {
        long walkedMeters, activeMs, dust, spins;
        int captures, shinies, activeCaptures;
    }
    /**
     * A step counts only if it is above 0 and below this many metres, so a 30 m move adds distance
     * and a 150 m jump adds nothing.
     */
    private static final double STEP_CAP_M = 100;
    /**
     * Number of consecutive empty-id calls that ends the session; the earlier ones still return
     * stats with the clock running.
     */
    private static final int GRACE_TICKS = 12;
    private static String key = ""; private static int emptyTicks;
    private static long baseCaptured, baseDust, baseShiny, baseSpins;
    private static long curCaptured, curDust, curShiny, curSpins, lastRevision = -1;
    private static double walkedMeters, lastLat, lastLon; private static boolean hasLast;
    private static long startElapsed, pausedAccum, pauseStart, pausedCaptures, pauseStartCaptured; private static boolean paused;

    /**
     * Returns an empty id when there is no view or no game key, which observe treats as having no
     * session.
     */
    static String id(Context c, RouteHud.View view) {
        if (view == null) return "";
        String game = GameAccount.snapshot().key;
        return game.isEmpty() ? "" : game + ":" + view.kind;
    }

    static synchronized Live observe(Context c, String id, boolean stopped) {
        long now = SystemClock.elapsedRealtime();
        if (id == null || id.isEmpty()) {
            if (key.isEmpty()) return null;
            // The 12th consecutive empty call clears the state and returns null.
            if (++emptyTicks >= GRACE_TICKS) { clear(); return null; }
            return live(now);
        }
        emptyTicks = 0;
        if (!id.equals(key)) {
            // A new id restarts the clock and distance, and takes the current journal totals as
            // the baseline so every count starts at zero.
            key = id; startElapsed = now; pausedAccum = pauseStart = pausedCaptures = pauseStartCaptured = 0; paused = false; walkedMeters = 0; hasLast = false;
            long revision = JournalDb.get(c).revision();
            JSONObject t = JournalDb.get(c).totals("all");
            baseCaptured = t.optLong("captured"); baseDust = t.optLong("dust"); baseShiny = t.optLong("shiny"); baseSpins = t.optLong("spins");
            curCaptured = baseCaptured; curDust = baseDust; curShiny = baseShiny; curSpins = baseSpins; lastRevision = revision;
        } else {
            long revision = JournalDb.get(c).revision();
            // Totals are read again only after the journal revision moves.
            if (revision != lastRevision) {
                JSONObject t = JournalDb.get(c).totals("all");
                curCaptured = t.optLong("captured"); curDust = t.optLong("dust"); curShiny = t.optLong("shiny"); curSpins = t.optLong("spins"); lastRevision = revision;
                // If totals fall below the baseline, the baseline drops with them so counts never
                // go negative: base 50 and current 10 gives base 10 and 0 captures.
                if (curCaptured < baseCaptured) {
                    baseCaptured = curCaptured;
                    pausedCaptures = 0;
                    pauseStartCaptured = curCaptured;
                }
                if (curDust < baseDust) baseDust = curDust;
                if (curShiny < baseShiny) baseShiny = curShiny;
                if (curSpins < baseSpins) baseSpins = curSpins;
            }
        }
        // Starting a pause records its start time and capture count; ending it adds the elapsed
        // time and the captures made during it to the running pause totals.
        if (stopped && !paused) { paused = true; pauseStart = now; pauseStartCaptured = curCaptured; }
        else if (!stopped && paused) { paused = false; pausedAccum += Math.max(0, now - pauseStart); pausedCaptures += Math.max(0, curCaptured - pauseStartCaptured); pauseStart = 0; }
        double lat = NativeGpsService.latitude, lon = NativeGpsService.longitude;
        // An invalid fix breaks the chain, so the next valid fix adds no distance across the gap;
        // while stopped the position still updates but nothing is added.
        if (!TravelMath.valid(lat, lon)) hasLast = false;
        else { if (hasLast && !stopped) { double meters = TravelMath.metres(lastLat, lastLon, lat, lon); if (meters > 0 && meters < STEP_CAP_M) walkedMeters += meters; } lastLat = lat; lastLon = lon; hasLast = true; }
        return live(now);
    }

    /**
     * activeMs is elapsed time minus closed and open pauses: started at 0, now 600000, 120000
     * already paused and paused since 540000 gives 420000.
     */
    private static Live live(long now) {
        Live live = new Live();
        long captures = Math.max(0, curCaptured - baseCaptured);
        live.captures = (int) captures;
        live.shinies = (int) Math.max(0, curShiny - baseShiny);
        live.dust = Math.max(0, curDust - baseDust);
        live.spins = Math.max(0, curSpins - baseSpins);
        live.walkedMeters = Math.round(walkedMeters);
        long pause = paused ? Math.max(0, now - pauseStart) : 0;
        live.activeMs = Math.max(0, now - startElapsed - pausedAccum - pause);
        // The local name hides the field, so the field is read through the class name;
        // activeCaptures leaves out captures made during closed and open pauses.
        long paused = RouteStats.paused ? Math.max(0, curCaptured - pauseStartCaptured) : 0;
        live.activeCaptures = (int) Math.max(0, captures - pausedCaptures - paused);
        return live;
    }

    /**
     * Baseline and current totals stay as they are, because the next non-empty id always differs
     * from the empty key and resets them.
     */
    static synchronized void clear() { key = ""; emptyTicks = 0; lastRevision = -1; paused = false; pausedCaptures = pauseStartCaptured = 0; walkedMeters = 0; hasLast = false; }
}
