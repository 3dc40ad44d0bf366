/*
 * Drives the capture (index 0) and spin (index 1) features of CaptureBridge for one account,
 * following a RouteProfile. After each start or stop it makes, it records the bridge's route
 * revision for that kind. A differing revision seen later in tick, pause or checkpointProfile
 * marks that kind as manual, and from then on it is no longer driven. pause stops only features
 * this instance started and still owns, resume just clears the flag, and checkpointProfile turns
 * the current state back into a RouteProfile.
 */
package app.ixtarex;

import android.content.Context;

final class RouteAutomation {
    private final String owner;
    private final RouteProfile profile;
    private final boolean[] wanted = new boolean[2];
    private final boolean[] owned = new boolean[2];
    private final boolean[] manual = new boolean[2];
    private final boolean[] activated = new boolean[2];
    private final long[] revision = new long[2];
    private double speed;
    private int globalSpeed;
    private boolean paused;

    RouteAutomation(Context context, String accountKey, RouteProfile value) {
        owner = accountKey;
        profile = value;
        globalSpeed = FeatureSettings.speedTenths(context);
        // A profile speed of 0 falls back to the global setting in tenths, so 25 becomes 2.5.
        speed = value.speed == 0 ? globalSpeed / 10d : value.speed;
        // A negative profile value keeps the bridge's current state, otherwise 1 means on.
        wanted[0] = value.capture < 0
                ? CaptureBridge.requested() : value.capture == 1;
        wanted[1] = value.spin < 0
                ? CaptureBridge.spinRequested() : value.spin == 1;
        for (int i = 0; i < 2; i++) {
            revision[i] = CaptureBridge.routeRevision(i == 0);
            // A feature already running counts as activated, so tick never starts it a second
            // time.
            activated[i] = current(i);
        }
    }

    double speed(Context context) {
        int value = FeatureSettings.speedTenths(context);
        // A change in the global setting overrides the profile speed: with profile 3.0 and global
        // moving from 20 to 25, speed becomes 2.5.
        if (value != globalSpeed) {
            globalSpeed = value;
            speed = value / 10d;
        }
        return speed;
    }

    private boolean current(int kind) {
        return kind == 0 ? CaptureBridge.requested() : CaptureBridge.spinRequested();
    }

    private void stop(int kind) {
        if (kind == 0) CaptureBridge.stopCapture();
        else CaptureBridge.stopSpin();
        // Recording the revision after its own stop keeps that stop from being read as a manual
        // change.
        revision[kind] = CaptureBridge.routeRevision(kind == 0);
        owned[kind] = false;
    }

    void tick(Context context) {
        // Nothing runs while paused, under another account, or during a shiny search or private
        // gym route.
        if (paused || !owner.equals(GameAccount.snapshot().key)
                || ShinySearch.active() || PrivateGymRoute.active()) return;
        for (int kind = 0; kind < 2; kind++) {
            if (revision[kind] != CaptureBridge.routeRevision(kind == 0)) {
                manual[kind] = true;
                owned[kind] = false;
            }
            if (manual[kind]) continue;
            if (!wanted[kind] && current(kind)) stop(kind);
            // A failed start leaves activated false, so the next tick tries again.
            if (wanted[kind] && !current(kind) && !activated[kind]) {
                boolean started = kind == 0
                        ? CaptureBridge.startCapture() : CaptureBridge.startSpin();
                revision[kind] = CaptureBridge.routeRevision(kind == 0);
                owned[kind] = started;
                activated[kind] = started;
            }
        }
    }

    void pause() {
        if (paused) return;
        for (int kind = 0; kind < 2; kind++) {
            if (revision[kind] != CaptureBridge.routeRevision(kind == 0)) {
                manual[kind] = true;
                owned[kind] = false;
            }
            // Clearing activated lets a later tick start the feature again after resume.
            if (owned[kind] && owner.equals(GameAccount.snapshot().key)) {
                stop(kind);
                activated[kind] = false;
            }
        }
        paused = true;
    }

    void resume() {
        paused = false;
    }

    RouteProfile checkpointProfile(Context context) {
        boolean sameAccount = owner.equals(GameAccount.snapshot().key);
        if (sameAccount) {
            for (int i = 0; i < 2; i++)
                if (revision[i] != CaptureBridge.routeRevision(i == 0)) {
                    manual[i] = true;
                    owned[i] = false;
                }
        }
        // Manual kinds on the same account save the live state, others the wanted one, with on as
        // 1 and off as 0.
        return new RouteProfile(speed(context),
                (manual[0] && sameAccount ? current(0) : wanted[0]) ? 1 : 0,
                (manual[1] && sameAccount ? !current(1) : !wanted[1]) ? 0 : 1);
    }

    void end() {
        pause();
    }
}
