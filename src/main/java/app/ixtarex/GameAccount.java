/*
 * The game account as the engine reports it. Each POLL carries the owner uid in lowercase hex
 * (fields 4 to 8: uid hex, trainer, provider id, game subject and identity provider, "-" when
 * unknown); the account key is the SHA-256 of the uid in lowercase hex. AccountSession turns
 * those reports into snapshots with a generation, and accepts, matchesIdHex and require check
 * that work begun for one account is never applied to another. A new connection or a
 * disconnection ends the session. Called from the channel, GPS and main threads; the session is
 * synchronized and the other fields are volatile.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class GameAccount {
    private static final AccountSession session = new AccountSession();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile Context app;
    /** Connection number the current reports belong to; 0 while the engine is disconnected. */
    private static volatile long connection;
    /** Last identity tuple reported with the account, read by AccountSync. */
    private static volatile String[] identity = {"", "", ""};

    static void initialize(Context context) {
        app = context.getApplicationContext();
    }

    static AccountSession.Snapshot snapshot() {
        return session.snapshot(SystemClock.elapsedRealtime());
    }

    static boolean accepts(AccountSession.Snapshot expected) {
        return session.accepts(expected, SystemClock.elapsedRealtime());
    }

    /** The current snapshot, or IllegalArgumentException while no account is known. */
    static AccountSession.Snapshot require() {
        AccountSession.Snapshot current = snapshot();
        if (current.key.isEmpty()) throw new IllegalArgumentException(
                UiStrings.t("Espera a que se reconozca la cuenta del juego"));
        return current;
    }

    static String label() {
        AccountSession.Snapshot current = snapshot();
        return current.key.isEmpty() ? UiStrings.t("Esperando la cuenta del juego…")
                : UiStrings.t("Cuenta activa · ") + current.trainer;
    }

    /** SHA-256 of the UTF-8 text, as 64 lowercase hex characters. */
    static String hash(String subject) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(subject.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte value : digest) out.append(String.format("%02x", value & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Account key of an owner uid sent by the engine as lowercase hex of 1 to 128 bytes. */
    static String accountKey(String idHex) throws IOException {
        if (idHex == null || !idHex.matches("(?:[0-9a-f]{2}){1,128}")) {
            throw new IOException("Invalid account owner");
        }
        byte[] uid = new byte[idHex.length() / 2];
        for (int i = 0; i < uid.length; i++) {
            uid[i] = (byte) Integer.parseInt(idHex.substring(i * 2, i * 2 + 2), 16);
        }
        return hash(new String(uid, StandardCharsets.UTF_8));
    }

    /**
     * True when the owner is the current account, the report came over the current connection and
     * the event time (elapsedRealtime) falls inside the current session.
     */
    static boolean matchesIdHex(String idHex, long expectedConnection, long eventTime)
            throws IOException {
        String key = accountKey(idHex);
        long now = SystemClock.elapsedRealtime();
        AccountSession.Snapshot current = session.snapshot(now);
        return expectedConnection != 0 && expectedConnection == connection
                && key.equals(current.key) && current.acceptsEvent(eventTime, now);
    }

    static void connected(Context context, long id) {
        initialize(context);
        connection = id;
        update("", "", new String[]{"", "", ""});
    }

    static void disconnected(Context context) {
        initialize(context);
        connection = 0;
        update("", "", new String[]{"", "", ""});
    }

    static void observe(Context context, String idHex, String trainer, String encodedId,
                        String subject, String provider, long from) throws IOException {
        // Reports from a connection that has since been replaced are ignored.
        if (from != connection) return;
        initialize(context);
        String key = "-".equals(idHex) ? "" : accountKey(idHex);
        update(key, "-".equals(trainer) ? "" : trainer, new String[]{
                "-".equals(encodedId) ? "" : encodedId,
                "-".equals(subject) ? "" : subject,
                "-".equals(provider) ? "" : provider});
    }

    /** encoded id, game subject and provider last reported for the current session. */
    static String[] identity() {
        return identity;
    }

    /** A provider link was written for the account: the feed rebuilds its query. */
    static void bindingChanged(AccountSession.Snapshot account) {
        Context context = app;
        if (context == null || !accepts(account)) return;
        SharedPreferences prefs = FeedStore.prefs(context);
        prefs.edit().putLong("config_revision", prefs.getLong("config_revision", 0) + 1).apply();
    }

    private static void update(String key, String trainer, String[] reported) {
        identity = reported;
        if (session.observe(key, trainer, SystemClock.elapsedRealtime())) {
            main.post(OverlayService::accountChanged);
        }
    }
}
