/*
 * Records which services are running as a bit mask in private shared preferences. Services report
 * when they start and stop. The first start that asks for scheduling posts a one-time task that
 * restarts services marked running before that start and still marked and not running.
 */
package app.ixtarex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Remembers which services were running so a sticky restart can start the others again. */
final class ServiceRecovery {
    /**
     * Distinct single bits, so any set of services fits in one int combined with OR.
     */
    static final int FEED = 1, GPS = 2, OVERLAY = 4;
    /**
     * Static, so recovery is tried at most once per process, whichever service starts first.
     */
    private static boolean attempted;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("session_services", Context.MODE_PRIVATE);
    }

    static void clear(Context context) { prefs(context).edit().putInt("running", 0).apply(); }
    /**
     * Overwrites the stored mask with the live running flags of all three services.
     */
    static void rememberRunning(Context context) {
        prefs(context).edit().putInt("running", (FeedService.running ? FEED : 0)
                | (NativeGpsService.running ? GPS : 0) | (OverlayService.running ? OVERLAY : 0)).apply();
    }

    static void stopped(Context context, int service) {
        SharedPreferences preferences = prefs(context);
        // Clears only the given bits and leaves the others as stored.
        int running = preferences.getInt("running", 0) & ~service;
        preferences.edit().putInt("running", running).apply();
    }

    static void started(Context context, int service, boolean schedule) {
        Context application = context.getApplicationContext();
        SharedPreferences preferences = prefs(application);
        // Read before this service's bit is added, so missing below never includes the caller.
        int before = preferences.getInt("running", 0);
        preferences.edit().putInt("running", before | service).apply();
        // attempted is only set past this guard, so an unscheduled start does not use up the
        // single recovery.
        if (!schedule || attempted || GameSessionLifecycle.closing()) return;
        attempted = true;
        // For example, before = GPS|OVERLAY (6) and service = GPS (2) give ~2 & 6 = 4, so only
        // OVERLAY is a candidate.
        int missing = ~service & before;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (GameSessionLifecycle.closing()) return;
            // Re-read after the post so any service that reported stopped in the meantime is not
            // restarted.
            int current = missing & prefs(application).getInt("running", 0);
            if ((current & GPS) != 0 && !NativeGpsService.running) start(application, NativeGpsService.class);
            if ((current & OVERLAY) != 0 && !OverlayService.running) start(application, OverlayService.class);
            if ((current & FEED) != 0 && !FeedService.running) start(application, FeedService.class);
            Log.i("IxtarexRecovery", "Sticky recovery requested services=" + current);
        });
    }

    private static void start(Context context, Class<?> service) {
        try {
            // A RuntimeException here, such as the platform refusing a foreground start, is logged
            // and never retried.
            context.startForegroundService(new Intent(context, service).setAction("RECOVER"));
        } catch (RuntimeException exception) {
            Log.w("IxtarexRecovery", "Service restart deferred: " + exception.getClass().getSimpleName());
        }
    }

}
