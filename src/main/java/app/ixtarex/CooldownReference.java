/*
 * Stores the source, boot-clock time, wall time, boot index and place of an account's last action,
 * and the constructor rejects invalid values. age returns the time since the action, or -1 when it
 * is unknown. remaining converts the distance from the action into a cooldown through TravelMath
 * and subtracts the age. newerThan decides which of two references is later.
 */
package app.ixtarex;

/** The last recorded action of one account: where it happened and when, by boot clock and wall clock. */
final class CooldownReference {
    final String source;
    final long elapsed, wallTime;
    final int boot;
    final double latitude, longitude;

    CooldownReference(String source, long elapsed, long wallTime, int boot,
                      double latitude, double longitude) {
        if (source == null || source.isEmpty() || elapsed < 0 || wallTime <= 0
                || !TravelMath.valid(latitude, longitude)) {
            throw new IllegalArgumentException("Invalid cooldown reference");
        }
        this.source = source;
        this.elapsed = elapsed;
        this.wallTime = wallTime;
        this.boot = boot;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    long age(long nowElapsed, int nowBoot) {
        // A direct age needs the same known boot and a clock that has not gone backwards.
        if (nowBoot < 0 || boot != nowBoot || nowElapsed < elapsed) return -1;
        return nowElapsed - elapsed;
    }

    long age(long nowElapsed, int nowBoot, long nowWall, boolean trustWall) {
        long direct = age(nowElapsed, nowBoot);
        if (direct >= 0) return direct;
        // After a later boot, the age is at least the time since that boot. With a trusted wall
        // clock it is the larger of that and the wall difference. For example, 10 min since boot
        // against a 50 min wall gap gives 50 min.
        if (nowElapsed < 0 || boot < 0 || nowBoot <= boot) return -1;
        if (!trustWall || nowWall < wallTime) return nowElapsed;
        return Math.max(nowElapsed, nowWall - wallTime);
    }

    long remaining(double nowLatitude, double nowLongitude,
                   long nowElapsed, int nowBoot, long nowWall, boolean trustWall) {
        long current = age(nowElapsed, nowBoot, nowWall, trustWall);
        if (current < 0) return -1;
        double metres = TravelMath.metres(latitude, longitude, nowLatitude, nowLongitude);
        return Math.max(0, TravelMath.cooldownMillis(metres) - current);
    }

    long remaining(double nowLatitude, double nowLongitude, long nowElapsed, int nowBoot) {
        long current = age(nowElapsed, nowBoot);
        if (current < 0) return -1;
        double metres = TravelMath.metres(latitude, longitude, nowLatitude, nowLongitude);
        return Math.max(0, TravelMath.cooldownMillis(metres) - current);
    }

    boolean newerThan(CooldownReference other) {
        if (other == null) return true;
        // If either boot is unknown, wall time decides. Otherwise the boot index decides, then the
        // elapsed time.
        if (boot < 0 || other.boot < 0) return wallTime > other.wallTime;
        if (boot != other.boot) return boot > other.boot;
        return elapsed > other.elapsed;
    }
}
