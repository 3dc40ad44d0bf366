/*
 * Works out which package last came to the foreground by replaying UsageStats resume events. The
 * state is kept in static fields shared by all callers under the class lock. visible refreshes at
 * most every 350 ms, and accountUiVisible reuses that refresh to also accept this app. Both return
 * false while usage access is denied.
 */
package app.ixtarex;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.SystemClock;

final class GameVisibility {
    /**
     * wallCursor is the wall-clock end of the last query, checked the elapsed-realtime of the last
     * refresh, and foregroundAt the newest resume timestamp applied.
     */
    private static long wallCursor, checked;
    private static long foregroundAt;
    private static String foreground = "";
    private static boolean allowed;
    static boolean permitted(Context c) {
        AppOpsManager ops = c.getSystemService(AppOpsManager.class);
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), c.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    // True while either this app or Pokemon GO is the last resumed package.
    static synchronized boolean accountUiVisible(Context c) {
        visible(c);
        return allowed && (c.getPackageName().equals(foreground)
                || "com.nianticlabs.pokemongo".equals(foreground));
    }

    // Tracks the foreground package from UsageStats resume events, cached for 350 ms.
    // SystemUI never becomes the foreground owner.
    static synchronized boolean visible(Context c) {
        long now = SystemClock.elapsedRealtime();
        if (now - checked >= 350L || checked == 0L) {
            checked = now;
            allowed = permitted(c);
            if (allowed) {
                long end = System.currentTimeMillis();
                // A cursor in the future means the wall clock moved back, so incremental state is
                // dropped and a full day is rescanned.
                if (wallCursor > end) {
                    wallCursor = 0L;
                    foregroundAt = 0L;
                }
                // Later queries overlap the last window by 5 s to catch late-logged events, and
                // foregroundAt skips those already applied; for example, a cursor of 100000 with
                // end 100400 queries from 95000.
                long begin = wallCursor == 0L ? end - 86_400_000L
                        : Math.max(end - 86_400_000L, wallCursor - 5_000L);
                UsageEvents events = c.getSystemService(UsageStatsManager.class).queryEvents(begin, end);
                UsageEvents.Event e = new UsageEvents.Event();
                if (events != null) while (events.hasNextEvent()) {
                    events.getNextEvent(e);
                    if (e.getEventType() != UsageEvents.Event.ACTIVITY_RESUMED
                            || e.getTimeStamp() < foregroundAt) continue;
                    if (!"com.android.systemui".equals(e.getPackageName()))
                        foreground = e.getPackageName();
                    foregroundAt = e.getTimeStamp();
                }
                wallCursor = end;
            }
        }
        return allowed && "com.nianticlabs.pokemongo".equals(foreground);
    }
}
