/*
 * Holds the latest balloon sighting pushed by the capture bridge and remembers, per game account,
 * which incident ids have already been handled. wire tells the bridge which session may report and
 * whether reporting is on, and accept records frames only from that session. available exposes the
 * incident only while the report is fresh, ready, enabled and not yet handled. reserve marks it
 * handled and persists the last 128 ids, and init must run first because it binds the context and
 * reloads state whenever the account key changes.
 */
package app.ixtarex;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.json.JSONArray;

/**
 * Tracks GO Rocket balloon incidents reported by the capture bridge. Handled
 * incident ids are stored per account.
 */
final class RocketBalloons {
    private static Context applicationContext;
    private static String account = "";
    private static final LinkedHashSet<String> handled = new LinkedHashSet<>();
    private static long observed;
    private static boolean protocol;
    private static boolean ready;
    private static String incident = "-";
    private static String wireOwner = "-";

    static boolean valid(String identity) {
        // Requires even-length lowercase hex of 2 to 256 characters: "0a1b" passes, while "abc"
        // (odd length) and "0A" fail; "-" never passes, which keeps the empty placeholder out of
        // available.
        return identity != null && identity.matches("[0-9a-f]{2,256}") && (identity.length() & 1) == 0;
    }

    static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
        String next = GameAccount.snapshot().key;
        // For the same account the in-memory set and sighting are kept; only an account change
        // resets and reloads them.
        if (next.equals(account)) return;
        account = next;
        handled.clear();
        observed = 0;
        incident = "-";
        wireOwner = "-";
        try {
            JSONArray values = new JSONArray(FeedStore.prefs(context)
                    .getString("rocket_balloons_seen:" + account, "[]"));
            // Loads at most the last 128 stored ids, the same cap reserve keeps, and skips any
            // that fail valid.
            for (int i = Math.max(0, values.length() - 128); i < values.length(); i++) {
                String value = values.getString(i);
                if (valid(value)) handled.add(value);
            }
        } catch (Exception ignored) {
            // A corrupt stored list leaves the handled set empty.
        }
    }

    static synchronized void capability(boolean available) {
        protocol = available;
        // A capability change discards the current sighting, so nothing reported before the change
        // can be returned.
        ready = false;
        observed = 0;
        incident = "-";
    }

    static synchronized boolean supported() {
        return protocol;
    }

    static synchronized boolean enabled() {
        if (applicationContext == null) return false;
        // Accounts with no stored choice default to enabled.
        return FeedStore.prefs(applicationContext).getBoolean("rocket_balloons:" + account, true);
    }

    static synchronized void setEnabled(boolean value) {
        // Ignored while a route is active or when the bound account is not the current one, so a
        // toggle cannot land on another account's key.
        if (applicationContext == null || account.isEmpty() || RocketRoute.active()
                || !account.equals(GameAccount.snapshot().key)) return;
        FeedStore.prefs(applicationContext).edit().putBoolean("rocket_balloons:" + account, value).apply();
    }

    static synchronized String available() {
        long now = SystemClock.elapsedRealtime();
        if (!protocol || !ready || !enabled()
                || !account.equals(GameAccount.snapshot().key) ||
                observed <= 0 || now < observed || now - observed >= 1_600
                || !valid(incident) || handled.contains(incident)) return "";
        return incident;
    }

    static synchronized boolean reserve(String candidate) {
        // Only the currently available incident can be reserved, and reserving removes it from
        // available, so the same id returns true only once.
        if (!candidate.equals(available())) return false;
        handled.add(candidate);
        while (handled.size() > 128) handled.remove(handled.iterator().next());
        JSONArray values = new JSONArray();
        for (String value : handled) values.put(value);
        // commit is used so that a failed write is detected; the id is then removed again and
        // stays available for another attempt.
        boolean stored = FeedStore.prefs(applicationContext).edit()
                .putString("rocket_balloons_seen:" + account, values.toString()).commit();
        if (!stored) handled.remove(candidate);
        return stored;
    }

    static synchronized String wire(String session, boolean matchingSession) {
        // Refreshing the account first means a switch clears the previous account's state before
        // deciding.
        if (applicationContext != null) init(applicationContext);
        boolean active = matchingSession && protocol && enabled() && !account.isEmpty()
                && RocketRoute.observing();
        // Recording the owner here is what lets accept reject frames from any other session.
        wireOwner = active ? session : "-";
        return wireOwner + " " + (active ? 1 : 0);
    }

    static synchronized void accept(String[] fields, String session) throws IOException {
        if (fields.length != 5) throw new IOException("Balloon frame");
        // Shape and identity are checked before the session test, so a malformed frame throws even
        // when it would otherwise be ignored.
        boolean nextReady = CaptureProtocol.number(fields[2], 0, 1) == 1;
        if (!"-".equals(fields[4]) && !valid(fields[4])) throw new IOException("Balloon identity");
        // Well-formed frames from another session or account are dropped silently.
        if (!protocol || !fields[3].equals(session) || !fields[3].equals(wireOwner)
                || !account.equals(GameAccount.snapshot().key)) return;
        ready = nextReady;
        incident = fields[4];
        observed = SystemClock.elapsedRealtime();
    }
}
