/*
 * Answers repeated queries about the current game account's cooldown, tracking location through
 * its own TravelState, which the constructor starts and close stops. protection builds a
 * CooldownProtection sample, and wire returns "owner,millis" text. Both check the account id again
 * after the database read, so an account change during the lookup gives the "-" placeholder, as
 * does any exception. wire caches a deadline and recomputes only once a second or when the id
 * changes, counting down from the cached deadline in between.
 */
package app.ixtarex;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

final class CooldownHud {
    private final Context context;
    private final TravelState travel;
    private String owner = "";
    private long next, deadline;

    CooldownHud(Context context) {
        this.context = context.getApplicationContext();
        travel = new TravelState(context);
        travel.start();
    }

    void close() { travel.stop(); }

    CooldownProtection protection(String id, long handle, boolean armed, boolean certain) {
        long now = SystemClock.elapsedRealtime();
        try {
            if (!GameAccount.matchesIdHex(id, handle, now))
                return CooldownProtection.sample(armed, "-", -1, now, certain);
            AccountSession.Snapshot account = GameAccount.snapshot();
            Location current = travel.current();
            CooldownReference reference = CooldownDb.get(context).read(account.key);
            // No stored reference counts as zero remaining, while an unknown result from
            // CooldownClock stays -1.
            long remaining = reference == null ? 0 : CooldownClock.remaining(context, reference, current);
            // Checking the id again after the read discards a result computed for an account that
            // changed meanwhile.
            return GameAccount.accepts(account) && GameAccount.matchesIdHex(id, handle, now)
                    ? CooldownProtection.sample(armed, id, remaining, now, certain, reference != null)
                    : CooldownProtection.sample(armed, "-", -1, now, certain);
        } catch (Exception ignored) {
            return CooldownProtection.sample(armed, "-", -1, now, certain);
        }
    }

    String wire(String id, long handle, boolean activeGym) {
        long now = SystemClock.elapsedRealtime();
        try {
            if (!activeGym || !GameAccount.matchesIdHex(id, handle, now)) {
                next = 0;
                owner = "";
                return "-,0";
            }
            // Recompute at most once per second for the same owner.
            if (now >= next || !owner.equals(id)) {
                AccountSession.Snapshot account = GameAccount.snapshot();
                Location current = travel.current();
                CooldownReference reference = CooldownDb.get(context).read(account.key);
                long remaining = reference == null ? 0 : CooldownClock.remaining(context, reference, current);
                // On a mismatch the cache is left untouched, so the next call tries again.
                if (!GameAccount.accepts(account) || !GameAccount.matchesIdHex(id, handle, now))
                    return "-,0";
                owner = id;
                next = now + 1000;
                // Example: 150000 remaining at now=10000 sets the deadline to 160000, and a call
                // at 11000 reports 149000; -1 clamps so the deadline equals now, and the cap is
                // two hours.
                deadline = now + Math.max(0, Math.min(7200000L, remaining));
            }
            return owner + "," + Math.max(0, deadline - now);
        } catch (Exception ignored) {
            return "-,0";
        }
    }
}
