/*
 * Follows one game session: launching (from the tap that opens the game), running (the game's
 * process was seen) and closing (the process is gone). launching() starts a new session; ensure(),
 * called by the services as they start, keeps the watch going while any of them runs. Every 2 s a
 * background thread runs GameProcessProbe's script through the root shell and GameSessionPolicy
 * decides from the samples when the session has closed; EngineUpdates hears each time whether the
 * engine is alive. No sample is taken while the engine is being prepared, and the startup grace
 * counts from the first sample after it. Once closed, the loader's watcher is stopped, the services
 * are stopped and closing() stays true until the next launch, so no service starts again.
 */
package app.ixtarex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

final class GameSessionLifecycle {
    private static final long INTERVAL = 2_000L, STARTUP_GRACE = 60_000L;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile boolean closing;
    private static Context app;
    private static Thread watch;
    /** Null until the first sample of a session; guarded by the class lock like the fields below. */
    private static GameSessionPolicy policy;
    /** Identity (boot id, pid, start time) of the game's process once seen running, else "". */
    private static String process = "";
    private static long generation;

    private GameSessionLifecycle() {}

    static boolean closing() { return closing; }

    static synchronized void launching(Context context) {
        app = context.getApplicationContext();
        closing = false;
        policy = null;
        process = "";
        generation++;
        start();
    }

    static synchronized void ensure(Context context) {
        app = context.getApplicationContext();
        if (!closing) start();
    }

    private static void start() {
        if (watch != null) return;
        watch = new Thread(GameSessionLifecycle::watch, "IxtarexGameSession");
        watch.setDaemon(true);
        watch.start();
    }

    private static void watch() {
        try {
            while (true) {
                Thread.sleep(INTERVAL);
                synchronized (GameSessionLifecycle.class) {
                    // Ends with the session or with the last service; ensure starts it again.
                    if (closing || !(FeedService.running || NativeGpsService.running
                            || OverlayService.running)) {
                        watch = null;
                        return;
                    }
                }
                sample();
            }
        } catch (InterruptedException exit) {
            synchronized (GameSessionLifecycle.class) { watch = null; }
        }
    }

    private static void sample() {
        long session, sampled = SystemClock.elapsedRealtime();
        String known;
        Context context;
        synchronized (GameSessionLifecycle.class) {
            if (NativeCaptureInstaller.preparing()) {
                policy = null;
                return;
            }
            session = generation;
            known = process;
            context = app;
        }
        String output = "";
        int state;
        boolean error = false;
        try {
            output = GameSessionFiles.root(GameProcessProbe.script(!known.isEmpty()), null);
            state = GameSessionPolicy.presence(output);
        } catch (Exception failure) {
            state = GameSessionPolicy.UNKNOWN;
            error = true;
        }
        String identity = GameSessionPolicy.processIdentity(output);
        synchronized (GameSessionLifecycle.class) {
            if (closing || session != generation) return;
            if (state == GameSessionPolicy.RUNNING) {
                // Another process under the game's name is checked again against the activity
                // history before it counts as the session's game.
                if (!known.isEmpty() && !identity.equals(known)) {
                    state = GameSessionPolicy.UNKNOWN;
                    process = "";
                } else if (!identity.isEmpty()) {
                    process = identity;
                }
            } else if (state == GameSessionPolicy.CLOSED) {
                process = "";
            }
            if (policy == null) policy = new GameSessionPolicy(sampled, STARTUP_GRACE);
            if (!policy.observe(sampled, SystemClock.elapsedRealtime(), state, error)) {
                EngineUpdates.observed(context,
                        state == GameSessionPolicy.RUNNING && CaptureBridge.connected());
                return;
            }
            closing = true;
            policy = null;
            process = "";
        }
        close(context, GameSessionPolicy.watcher(output));
    }

    private static void close(Context context, String watcher) {
        Log.i("IxtarexSession", "Game session closed");
        EngineUpdates.observed(context, false);
        if (!watcher.isEmpty() && !watcher.equals("1")) {
            try {
                GameSessionFiles.root(GameProcessProbe.stopWatcher(watcher), null);
            } catch (Exception failure) {
                Log.w("IxtarexSession", "Watcher stop failed: " + failure.getClass().getSimpleName());
            }
        }
        main.post(() -> {
            ServiceRecovery.clear(context);
            context.stopService(new Intent(context, OverlayService.class));
            context.stopService(new Intent(context, NativeGpsService.class));
            context.stopService(new Intent(context, FeedService.class));
        });
    }
}
