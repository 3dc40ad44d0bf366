/*
 * Follows a game session from the launch until the game's process is gone. launching() starts a
 * new session; ensure(), called by the services, keeps the watch running. Every 2 s a probe runs
 * GameProcessProbe's script through the root shell on a background thread, GameSessionPolicy
 * decides when the process counts as closed, and EngineUpdates hears whether the engine is alive.
 * Once the session is closed, closing() stays true until the next launch, so the services stop.
 */
package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.concurrent.atomic.AtomicBoolean;

final class GameSessionLifecycle {
    private static final long INTERVAL = 2_000L, STARTUP_GRACE = 60_000L;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final AtomicBoolean probing = new AtomicBoolean();
    private static volatile boolean closing;
    private static GameSessionPolicy policy;
    private static Context app;
    private static boolean scheduled, known;

    static boolean closing() { return closing; }

    static synchronized void launching(Context context) {
        app = context.getApplicationContext();
        closing = false;
        known = false;
        policy = new GameSessionPolicy(SystemClock.elapsedRealtime(), STARTUP_GRACE);
        schedule();
    }

    static synchronized void ensure(Context context) {
        app = context.getApplicationContext();
        if (closing) return;
        if (policy == null) policy = new GameSessionPolicy(SystemClock.elapsedRealtime(), STARTUP_GRACE);
        schedule();
    }

    private static void schedule() {
        if (scheduled || closing) return;
        scheduled = true;
        main.postDelayed(GameSessionLifecycle::tick, INTERVAL);
    }

    private static void tick() {
        synchronized (GameSessionLifecycle.class) {
            scheduled = false;
            if (closing) return;
            schedule();
        }
        // A probe still waiting for the shell is not doubled.
        if (probing.compareAndSet(false, true)) new Thread(() -> {
            try { probe(); } finally { probing.set(false); }
        }, "game-session").start();
    }

    private static void probe() {
        long sampled = SystemClock.elapsedRealtime();
        int state;
        boolean error = false;
        try {
            String output = GameSessionFiles.run(GameProcessProbe.script(known));
            state = GameSessionPolicy.presence(output);
            known = !GameSessionPolicy.processIdentity(output).isEmpty();
        } catch (Exception failure) {
            state = GameSessionPolicy.UNKNOWN;
            error = true;
        }
        Context context = app;
        if (context != null) EngineUpdates.observed(context,
                state == GameSessionPolicy.RUNNING && CaptureBridge.connected());
        synchronized (GameSessionLifecycle.class) {
            if (policy != null && policy.observe(sampled, SystemClock.elapsedRealtime(), state, error)) {
                closing = true;
                policy = null;
            }
        }
    }
}
