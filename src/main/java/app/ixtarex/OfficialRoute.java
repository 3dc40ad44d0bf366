/*
 * Mirrors the official route the game has open, from the engine's ROUTE frames. Each frame is
 * parsed into an immutable snapshot that is published through a volatile reference, because the
 * main, GPS and bridge threads all read it. A frame also says whether the game has a live player
 * location; locationFresh holds for 8000 ms after the last such frame. When the game reports no
 * route, or another route, for the same account after showing one, the earlier key is remembered
 * as closed, and an explicit "no route" is remembered for absenceConfirmed.
 *
 * Frames (space separated, as CaptureBridge splits them; owner is the game uid in lowercase hex
 * or "-" when unknown; located is 1 while the game has a live player location, else 0):
 *   ROUTE <nonce> <owner|-> <located> -        the game reports no open route
 *   ROUTE <nonce> <owner|-> <located> ?        the game cannot tell yet
 *   ROUTE <nonce> <owner|-> <located> <id|-> <instance> <reverse 0|1> <readable 0|1> <state 1..5> <rewards -1|0|1> <mateo 0..3> <travelled> <name hex|-> <points|->
 * id is [A-Za-z0-9_.:-]{1,120} or "-" (unknown); instance is the game's route session, 0..2^63-1
 * (0 = unknown); travelled is metres walked as confirmed by the game, digits with up to three
 * decimals; name is UTF-8 in lowercase hex (at most 96 bytes); points is the raw path in the
 * route's own direction as "lat,lon;lat,lon;..." (at most 1000 points, and the whole line within
 * CaptureProtocol.MAX_LINE), "-" when not readable.
 */
package app.ixtarex;

import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class OfficialRoute {
    final String owner, id, name;
    final boolean reverse, readable;
    final int state, rewards, mateo;
    final double travelled;
    final List<double[]> points;
    private final long instance;

    private static volatile OfficialRoute current;
    /** The route of the last known frame; a "?" frame clears current but not this. */
    private static OfficialRoute lastKnown;
    private static volatile long locatedAt;
    /** Account key of the last explicit "no route" frame, "" when none. */
    private static String absent = "";
    /** Closed keys as owner + " " + key, oldest first; kept across sessions. */
    private static final Set<String> closed = new LinkedHashSet<>();

    private OfficialRoute(String owner, String[] f) throws IOException {
        this.owner = owner;
        if (!f[4].equals("-") && !f[4].matches("[A-Za-z0-9_.:-]{1,120}"))
            throw new IOException("Invalid route id");
        id = f[4].equals("-") ? "" : f[4];
        instance = CaptureProtocol.number(f[5], 0, Long.MAX_VALUE);
        reverse = CaptureProtocol.number(f[6], 0, 1) == 1;
        readable = CaptureProtocol.number(f[7], 0, 1) == 1;
        state = (int) CaptureProtocol.number(f[8], 1, 5);
        rewards = (int) CaptureProtocol.number(f[9], -1, 1);
        mateo = (int) CaptureProtocol.number(f[10], 0, 3);
        if (!f[11].matches("[0-9]{1,8}(\\.[0-9]{1,3})?")) throw new IOException("Invalid route progress");
        travelled = Double.parseDouble(f[11]);
        name = NearbyMapData.decode(f[12]);
        List<double[]> path = new ArrayList<>();
        if (!f[13].equals("-")) for (String point : f[13].split(";", -1)) {
            String[] pair = point.split(",", -1);
            if (pair.length != 2 || path.size() >= 1000) throw new IOException("Invalid route path");
            double lat, lon;
            try {
                lat = Double.parseDouble(pair[0]); lon = Double.parseDouble(pair[1]);
            } catch (NumberFormatException e) { throw new IOException("Invalid route point", e); }
            if (!TravelMath.valid(lat, lon)) throw new IOException("Invalid route point");
            path.add(new double[]{lat, lon});
        }
        points = Collections.unmodifiableList(path);
    }

    /** id/instance/direction, for example "abc/1700000000000/f". */
    String key() { return id + "/" + instance + "/" + (reverse ? "r" : "f"); }

    /** The path in walking direction, as a fresh copy. */
    List<double[]> ordered() {
        List<double[]> out = new ArrayList<>(points.size());
        for (double[] point : points) out.add(point.clone());
        if (reverse) Collections.reverse(out);
        return out;
    }

    /** Any reported route counts as open in the game, whatever its state. */
    boolean active() { return true; }

    boolean canWalk() {
        return readable && points.size() >= 2 && (state == 1 || state == 2 || state == 4)
                && rewards != 1;
    }

    static OfficialRoute current() { return current; }

    static boolean locationFresh() {
        long at = locatedAt, now = SystemClock.elapsedRealtime();
        return at > 0 && now >= at && now - at < 8000L;
    }

    static synchronized boolean absenceConfirmed(String account) {
        return !account.isEmpty() && account.equals(absent);
    }

    /** An empty key is never closed; a legacy "/0/" key matches any instance of that route. */
    static synchronized boolean closed(String owner, String officialKey) {
        return !owner.isEmpty() && !officialKey.isEmpty()
                && closed.contains(owner + " " + officialKey);
    }

    /** Forgets the route and location of the ended session; closed keys are kept. */
    static synchronized void reset() {
        current = lastKnown = null;
        absent = "";
        locatedAt = 0;
    }

    static void accept(String[] f) throws IOException {
        if (f.length != 5 && f.length != 14) throw new IOException("Invalid route frame");
        if (!f[2].equals("-") && (!f[2].matches("[0-9a-f]{2,256}") || (f[2].length() & 1) != 0))
            throw new IOException("Invalid route owner");
        String owner = f[2].equals("-") ? "" : GameAccount.accountKey(f[2]);
        boolean located = CaptureProtocol.number(f[3], 0, 1) == 1;
        OfficialRoute next = null;
        if (f.length == 14) next = new OfficialRoute(owner, f);
        else if (!f[4].equals("-") && !f[4].equals("?")) throw new IOException("Invalid route frame");
        boolean known = next != null || f[4].equals("-");
        synchronized (OfficialRoute.class) {
            OfficialRoute previous = lastKnown;
            // A route that disappears, or gives way to another one, on the same account has closed.
            if (known && previous != null && !owner.isEmpty() && owner.equals(previous.owner)
                    && (next == null || !next.key().equals(previous.key()))) {
                close(owner, previous);
            }
            if (next != null) {
                closed.remove(owner + " " + next.key());
                closed.remove(owner + " " + next.legacyKey());
            }
            absent = next == null && known ? owner : "";
            current = next;
            if (known) lastKnown = next;
            if (located) locatedAt = SystemClock.elapsedRealtime();
        }
    }

    private String legacyKey() { return id + "/0/" + (reverse ? "r" : "f"); }

    private static void close(String owner, OfficialRoute route) {
        closed.add(owner + " " + route.key());
        if (!route.id.isEmpty()) closed.add(owner + " " + route.legacyKey());
        // Only recent closures matter; the oldest are dropped past 64 entries.
        while (closed.size() > 64) closed.remove(closed.iterator().next());
    }
}
