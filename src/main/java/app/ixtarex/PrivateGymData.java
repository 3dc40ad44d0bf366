/*
 * Mirrors the engine's private gym flow for the bound owner: one state line (task serial, gym,
 * defender, status, flow flags and deployed defenders) and the defender inventory, which arrives
 * in pages like NEARBY and is published once its last page is in. bind sets the owner uid that
 * frames must carry; a different owner drops everything. The scalar state is published through
 * volatile fields for the main, GPS and bridge threads; fresh holds for 8000 ms after the last
 * state frame and inventoryFresh for 30000 ms after the last complete inventory (the engine
 * repeats it at least every 10 s), both on the caller's elapsed-realtime clock.
 *
 * Frames (space separated, as CaptureBridge splits them; owner is the game uid in lowercase hex):
 *   PRIVSTATE <nonce> <owner> <taskSerial> <gym|0> <defender|0> <status 0..23> <flowFlags 0..31> <deployed -1..20>
 *   PRIVPOKE <nonce> <owner> <serial> <page> <count> <rows|->
 * taskSerial echoes the GYMROUTE serial (0..2^63-1); gym and defender are unsigned 64-bit decimal
 * ids, "0" = none. flowFlags: 1 placement sent and answer awaited, 2 placement outcome unknown,
 * 4 placement confirmed by the game, 8 gym screen closed and back on the map, 16 gym action still
 * in progress. PRIVPOKE pages: serial 1..2^63-1, page 0..count-1, count 1..256, pages in order;
 * rows are "id,species,cp,flags,attack,defense,stamina" joined by ";" (at most 100 per page and
 * 10000 per inventory), id an unsigned 64-bit decimal, species 0..100000, cp 0..100000, flags
 * 0..3 (1 shiny, 2 lucky "★"), IVs 0..15; "-" is an empty page.
 */
package app.ixtarex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class PrivateGymData {
    static final class Pokemon {
        final String id;
        final int species, cp, flags, attack, defense, stamina;

        Pokemon(String raw) throws IOException {
            String[] f = raw.split(",", -1);
            if (f.length != 7) throw new IOException("Invalid defender row");
            try { id = identifier(f[0]); }
            catch (IllegalArgumentException e) { throw new IOException("Invalid defender id"); }
            species = (int) CaptureProtocol.number(f[1], 0, 100_000);
            cp = (int) CaptureProtocol.number(f[2], 0, 100_000);
            flags = (int) CaptureProtocol.number(f[3], 0, 3);
            attack = (int) CaptureProtocol.number(f[4], 0, 15);
            defense = (int) CaptureProtocol.number(f[5], 0, 15);
            stamina = (int) CaptureProtocol.number(f[6], 0, 15);
        }
    }

    static volatile String gym = "0", defender = "0";
    static volatile int status, flowFlags;
    static volatile long taskSerial;
    static volatile int deployed = -1;

    private static String owner = "-";
    private static long stateAt, inventoryAt;
    private static List<Pokemon> inventory = Collections.emptyList();
    private static List<Pokemon> staged = new ArrayList<>();
    private static long serial = -1;
    private static int total, nextPage;

    /** A different uid discards all state; rebinding the same uid keeps it. */
    static synchronized void bind(String uid) {
        if (owner.equals(uid)) return;
        owner = uid;
        gym = "0"; defender = "0"; status = 0; flowFlags = 0; taskSerial = 0; deployed = -1;
        stateAt = 0; inventoryAt = 0; inventory = Collections.emptyList();
        staged = new ArrayList<>(); serial = -1; total = 0; nextPage = 0;
    }

    /** Frames for another owner, or before bind, are dropped silently; malformed ones throw. */
    static synchronized void accept(String[] f, long now) throws IOException {
        if ("PRIVSTATE".equals(f[0])) {
            if (f.length != 9) throw new IOException("Invalid gym state");
            long nextSerial = CaptureProtocol.number(f[3], 0, Long.MAX_VALUE);
            String nextGym = id(f[4]), nextDefender = id(f[5]);
            int nextStatus = (int) CaptureProtocol.number(f[6], 0, 23);
            int nextFlags = (int) CaptureProtocol.number(f[7], 0, 31);
            int nextDeployed = (int) CaptureProtocol.number(f[8], -1, 20);
            if (owner.equals("-") || !owner.equals(f[2])) return;
            taskSerial = nextSerial; gym = nextGym; defender = nextDefender;
            status = nextStatus; flowFlags = nextFlags; deployed = nextDeployed;
            stateAt = now;
            return;
        }
        if (f.length != 7) throw new IOException("Invalid defender page");
        long pageSerial = CaptureProtocol.number(f[3], 1, Long.MAX_VALUE);
        int page = (int) CaptureProtocol.number(f[4], 0, 255);
        int count = (int) CaptureProtocol.number(f[5], 1, 256);
        if (page >= count || f[6].length() > 6_000) throw new IOException("Invalid defender page");
        if (owner.equals("-") || !owner.equals(f[2]) || pageSerial < serial) return;
        // A new inventory starts only from its first page; later pages must follow in order.
        if (pageSerial != serial) {
            if (page != 0) return;
            serial = pageSerial; total = count; nextPage = 0; staged = new ArrayList<>();
        }
        if (page != nextPage || count != total) return;
        List<Pokemon> rows = new ArrayList<>();
        if (!f[6].equals("-")) for (String row : f[6].split(";", -1)) rows.add(new Pokemon(row));
        if (rows.size() > 100 || staged.size() + rows.size() > 10_000)
            throw new IOException("Defender limit");
        staged.addAll(rows);
        if (++nextPage < total) return;
        Set<String> unique = new HashSet<>();
        for (Pokemon pokemon : staged)
            if (!unique.add(pokemon.id)) throw new IOException("Duplicate defender");
        inventory = Collections.unmodifiableList(new ArrayList<>(staged));
        inventoryAt = now;
        staged = new ArrayList<>();
    }

    static synchronized boolean fresh(long now) {
        return stateAt > 0 && now >= stateAt && now - stateAt < 8000L;
    }

    static synchronized boolean inventoryFresh(long now) {
        return inventoryAt > 0 && now >= inventoryAt && now - inventoryAt < 30_000L;
    }

    /** A mutable copy of the inventory, empty when it is stale. */
    static synchronized List<Pokemon> snapshot(long now) {
        return inventoryFresh(now) ? new ArrayList<>(inventory) : new ArrayList<>();
    }

    static boolean pending() { return (flowFlags & 1) != 0; }

    static boolean uncertain() {
        int flags = flowFlags;
        return (flags & 2) != 0 && (flags & 4) == 0;
    }

    static boolean confirmed() { return (flowFlags & 4) != 0; }

    static boolean mapClosed() { return (flowFlags & 8) != 0; }

    /**
     * Canonical decimal form of a non-zero unsigned 64-bit id ("007" gives "7"); throws
     * IllegalArgumentException for "", zero, or anything else.
     */
    static String identifier(String raw) {
        if (raw == null || !raw.matches("[0-9]{1,20}")) throw new IllegalArgumentException("Invalid id");
        long value = Long.parseUnsignedLong(raw);
        if (value == 0) throw new IllegalArgumentException("Invalid id");
        return Long.toUnsignedString(value);
    }

    private static String id(String raw) throws IOException {
        if (raw.equals("0")) return "0";
        try { return identifier(raw); }
        catch (IllegalArgumentException e) { throw new IOException("Invalid gym id"); }
    }
}
