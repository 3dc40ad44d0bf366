/*
 * Mirrors, for the current game account, the counts and states of two radar families reported by
 * the capture bridge, and stores the account's route selection settings. equip checks its
 * preconditions and raises a request number. wire sends the bridge the owning session, the
 * selection bitmask and that number, and accept stores a frame only when its sequence equals the
 * request and its session is the wire owner. stock and description use the stored values only
 * while the last accepted frame is under 2 seconds old, and init resets everything when the
 * account changes.
 */
package app.ixtarex;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Per-account state of the GO Rocket Radar and Super Rocket Radar as reported
 * by the capture bridge.
 */
final class RocketRadar {
    /**
     * Indexes 0 and 1 are the two families; a count of -1 means unknown and a state of 0 means
     * unconfirmed.
     */
    private static final int[] counts = {-1, -1};
    private static final int[] states = {0, 0};
    private static String account = "";
    private static Context applicationContext;
    private static long request;
    private static long observed;
    private static boolean protocol;
    private static String wireOwner = "-";

    static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
        String next = GameAccount.snapshot().key;
        if (!account.equals(next)) {
            account = next;
            request = 0;
            observed = 0;
            wireOwner = "-";
            for (int i = 0; i < counts.length; i++) {
                counts[i] = -1;
                states[i] = 0;
            }
        }
    }

    static synchronized void capability(boolean available) {
        protocol = available;
        observed = 0;
    }

    static synchronized boolean supported() {
        return protocol;
    }

    static synchronized int mode() {
        // The per-account mode is clamped to 0..2 and reads as 0 before init has bound a context.
        return applicationContext == null ? 0 : Math.max(0,
                Math.min(2, FeedStore.prefs(applicationContext).getInt("rocket_route_rivals:" + account, 0)));
    }

    static synchronized int leaders() {
        // Masking with 14 keeps only bits 2, 4 and 8, so a stored 31 reads as 14; without a
        // context all three bits are on.
        return applicationContext == null ? 14 : 14 & FeedStore.prefs(applicationContext)
                .getInt("rocket_route_leaders:" + account, 14);
    }

    static synchronized boolean giovanni() {
        return applicationContext != null && FeedStore.prefs(applicationContext)
                .getBoolean("rocket_route_giovanni:" + account, false);
    }

    static synchronized int selection() {
        // Bit 1 is set unless mode is 1, leader bits are added only when mode is not 0, and 16 is
        // added for giovanni; mode 2 with leaders 6 and giovanni off gives 1 | 6 = 7.
        int value = mode() == 1 ? 0 : 1;
        if (mode() != 0) value |= leaders();
        return value | (giovanni() ? 16 : 0);
    }

    static synchronized void save(int nextMode, int nextLeaders, boolean nextGiovanni) {
        // Same guard as the other setters: no write during an active route or for an account other
        // than the current one.
        if (applicationContext == null || account.isEmpty() || RocketRoute.active()
                || !account.equals(GameAccount.snapshot().key)) return;
        FeedStore.prefs(applicationContext).edit()
                .putInt("rocket_route_rivals:" + account, Math.max(0, Math.min(2, nextMode)))
                .putInt("rocket_route_leaders:" + account, nextLeaders & 14)
                .putBoolean("rocket_route_giovanni:" + account, nextGiovanni).apply();
    }

    static synchronized String equip() {
        if (!protocol || !CaptureBridge.connected() || !CaptureBridge.mapVisible()
                || applicationContext == null || !ProAccess.allowed(applicationContext)
                || RocketRoute.active() || !account.equals(GameAccount.snapshot().key)) {
            return UiStrings.t("Abre el mapa con el motor actualizado antes de equipar radares");
        }
        // 30 is 14 | 16, so at least one leader bit or the giovanni bit is required; bit 1 alone
        // is not enough.
        if ((selection() & 30) == 0) return UiStrings.t("Selecciona líderes o Giovanni en Ajustes");
        // Uses wall-clock milliseconds but never less than the previous value plus 1, so two taps
        // in the same millisecond still get distinct numbers; null means success, and any string
        // is the message to show.
        request = Math.max(request + 1, System.currentTimeMillis());
        // Clearing observed makes stock return -1 until the bridge answers the new request.
        observed = 0;
        return null;
    }

    static synchronized String wire(String session, boolean matchingSession) {
        if (applicationContext != null) init(applicationContext);
        boolean active = protocol && matchingSession && applicationContext != null
                && !account.isEmpty() && RocketRoute.observing();
        wireOwner = active ? session : "-";
        // An inactive wire sends request 0.
        return wireOwner + " " + selection() + " " + (active ? request : 0);
    }

    static synchronized void accept(String[] fields, String session) throws IOException {
        if (fields.length != 8) throw new IOException("Radar frame");
        long seq = CaptureProtocol.number(fields[3], 0, Long.MAX_VALUE);
        int[] nextCounts = new int[2];
        int[] nextStates = new int[2];
        for (int i = 0; i < 2; i++) {
            nextCounts[i] = (int) CaptureProtocol.number(fields[4 + i * 2], -1, 100_000);
            nextStates[i] = (int) CaptureProtocol.number(fields[5 + i * 2], 0, 5);
            // A readback of state 3 without a positive count is treated as a protocol error, not
            // stored.
            if (nextStates[i] == 3 && nextCounts[i] <= 0) throw new IOException("Radar readback");
        }
        if (!protocol || !fields[2].equals(session) || !fields[2].equals(wireOwner)
                || seq != request || !account.equals(GameAccount.snapshot().key)) return;
        System.arraycopy(nextCounts, 0, counts, 0, counts.length);
        System.arraycopy(nextStates, 0, states, 0, states.length);
        observed = SystemClock.elapsedRealtime();
    }

    static synchronized int stock(int family) {
        long age = SystemClock.elapsedRealtime() - observed;
        if (!protocol || observed <= 0 || age < 0 || age >= 2_000
                || !account.equals(GameAccount.snapshot().key)) return -1;
        // family must be 0 or 1. State 1 reads as zero stock, states 2 and 3 give the stored
        // count, and any other state or stale data gives -1.
        if (states[family] == 1) return 0;
        return states[family] == 2 || states[family] == 3 ? counts[family] : -1;
    }

    static synchronized String description(int family) {
        boolean live = protocol && observed > 0
                && SystemClock.elapsedRealtime() - observed < 2_000
                && account.equals(GameAccount.snapshot().key);
        // Stale data falls back to state 0 with no count; for family 0 with live state 3 and count
        // 2, the parts Radar Rocket, 2 and Equipado are joined with " · ".
        int state = live ? states[family] : 0;
        int count = live ? counts[family] : -1;
        String suffix = switch (state) {
            case 1 -> "Sin radar";
            case 2 -> "Sin equipar";
            case 3 -> "Equipado";
            case 4 -> "Comprobando radar";
            case 5 -> "Radar sin confirmar · revisa la bolsa";
            default -> "Sin confirmar";
        };
        return UiStrings.t(family == 0 ? "Radar Rocket" : "Superradar Rocket") + " · "
                + (count >= 0 ? count + " · " : "") + UiStrings.t(suffix);
    }
}
