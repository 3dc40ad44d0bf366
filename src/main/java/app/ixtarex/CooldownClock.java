/*
 * Turns a stored last-action reference into its age and the cooldown still left, both in
 * milliseconds. The reference works out its own age from monotonic elapsed time, boot count, wall
 * clock and whether automatic time is enabled. remaining then compares that age with the cooldown
 * required for the distance between the reference point and the current location.
 */
package app.ixtarex;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.provider.Settings;

final class CooldownClock {
    private static int boot(Context context) {
        // Falls back to -1 when the boot count can't be read.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    private static boolean automatic(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    static long age(Context context, CooldownReference reference) {
        return reference.age(SystemClock.elapsedRealtime(), boot(context),
                System.currentTimeMillis(), automatic(context));
    }

    static long remaining(Context context, CooldownReference reference, Location current) {
        long elapsed = age(context, reference);
        // A negative age means the reference can't be dated, reported as -1 (unknown).
        if (elapsed < 0) return -1;
        // Two hours or more since the last action: no cooldown left.
        if (elapsed >= 7200000L) return 0;
        // Without a current location the distance is unknown, so the result is -1 unless two hours
        // have already passed.
        if (current == null) return -1;
        long required = TravelMath.cooldownMillis(TravelMath.metres(reference.latitude,
                reference.longitude, current.getLatitude(), current.getLongitude()));
        // Example: a distance requiring 600000 ms with 450000 ms elapsed leaves 150000; an elapsed
        // time past the requirement clamps to 0.
        return Math.max(0, required - elapsed);
    }
}
