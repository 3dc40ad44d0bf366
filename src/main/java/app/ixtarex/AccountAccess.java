/*
 * Saves the game's login of the current account and switches the game to another saved one. The
 * game keeps its login in its shared_prefs folder; through the root shell (GameSessionFiles.root)
 * a save copies that folder into files/account-access/<key> and a switch stops the game, puts
 * the chosen account's copy back, gives it to the game's user and reopens the game. Adding an
 * account, or renewing an expired one, saves the current login, clears the game's login and
 * waits until the user has signed in and reached the map, then saves that account. While an
 * operation runs (busy) or a switch waits for the game to confirm the account (pending), the
 * account is blocked and automations stay stopped. Root work runs on one background thread; the
 * confirmation check runs once a second on the main thread. The pending switch and the account to
 * go back to (rollback) are kept in the preferences, so they survive a restart of the app.
 */
package app.ixtarex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AccountAccess {
    private static final String GAME = "com.nianticlabs.pokemongo";
    /** A restored account must reach the map within this time, or the switch counts as failed. */
    private static final long CONFIRM_MS = 120_000L;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** Text of the running root operation; empty while idle. */
    private static volatile String operation = "";
    /** Key the game is expected to show next, "new" for an added account; empty when none. */
    private static volatile String pending = "";
    /** True when the pending account must be signed in by the user in the game. */
    private static volatile boolean login;
    private static volatile long pendingSince;
    private static volatile String message = "";
    private static volatile long messageUntil;
    private static boolean loaded, watching;

    static boolean busy() { return !operation.isEmpty(); }

    static boolean pending() { return !pending.isEmpty(); }

    static boolean blocked() { return busy() || pending(); }

    /** Waiting for the user to sign in to the game. */
    static boolean waiting() { return pending() && login && !busy(); }

    static String status(Context context) {
        load(context);
        if (busy()) return operation;
        if (pending()) return login ? UiStrings.t("Esperando el inicio de sesión en Pokémon GO…")
                : UiStrings.t("Esperando a que Pokémon GO confirme la cuenta…");
        return SystemClock.elapsedRealtime() < messageUntil ? message : "";
    }

    static String progress(Context context) {
        String status = status(context);
        if (!busy() && waiting()) {
            return status + "\n" + UiStrings.t("Inicia sesión en el juego; la cuenta se guardará al llegar al mapa.");
        }
        return status;
    }

    static boolean saved(Context context, String key) {
        return valid(key) && marker(context, key).isFile();
    }

    static boolean renewalRequired(Context context, String key) {
        return FeedStore.prefs(context).getBoolean("account_access_renew:" + key, false);
    }

    static boolean canRetry(Context context, String key) {
        return FeedStore.prefs(context).getBoolean("account_access_retry:" + key, false);
    }

    static boolean rollback(Context context) {
        String previous = FeedStore.prefs(context).getString("account_access_previous", "");
        return !previous.isEmpty() && saved(context, previous);
    }

    static void retry(Context context, String key) {
        FeedStore.prefs(context).edit().remove("account_access_retry:" + key).apply();
        change(context, key);
    }

    /** Switches to a saved account without asking. */
    static void change(Context context, String key) {
        load(context);
        if (blocked() || key.equals(GameAccount.snapshot().key)) return;
        if (!saved(context, key)) {
            result(UiStrings.t("Esta cuenta todavía no tiene acceso guardado."));
            return;
        }
        start(context, key, false);
    }

    /** Runs the change the user confirmed: add an account ("new"), renew one or switch. */
    static void changeAfterConfirmation(Context context, String key) {
        load(context);
        if (blocked()) return;
        if (key.equals("new") || renewalRequired(context, key)) start(context, key, true);
        else change(context, key);
    }

    /** Goes back to the account that was active before the pending change. */
    static void recover(Context context) {
        load(context);
        if (busy()) return;
        String previous = FeedStore.prefs(context).getString("account_access_previous", "");
        if (previous.isEmpty() || !saved(context, previous)) return;
        setPending(context, "", false);
        start(context, previous, false);
    }

    static void saveCurrent(Context context) {
        load(context);
        AccountSession.Snapshot account = GameAccount.snapshot();
        if (blocked() || account.key.isEmpty()) return;
        Context app = context.getApplicationContext();
        run(UiStrings.t("Guardando acceso…"), () -> {
            save(app, account);
            result(UiStrings.t("Acceso guardado · ") + account.trainer);
        });
    }

    static void forget(Context context, String key) {
        if (!valid(key)) return;
        marker(context, key).delete();
        FeedStore.prefs(context).edit().remove("account_access_renew:" + key)
                .remove("account_access_retry:" + key).apply();
        String directory = directory(context, key);
        worker.execute(() -> {
            try {
                root("set -eu\nrm -rf '" + directory + "' '" + directory + ".new'\n");
            } catch (Exception ignored) {
                // The quick access is already gone for the app; the folder is cleared next save.
            }
        });
    }

    /** Restarts the game, so the engine connects again. */
    static void reconnect(Context context) {
        if (blocked()) return;
        Context app = context.getApplicationContext();
        run(UiStrings.t("Reabriendo Pokémon GO…"), () -> {
            root("set -eu\nam force-stop '" + GAME + "'\n");
            launch(app);
        });
    }

    /** Brings the game back to its sign-in screen. */
    static void openPending(Context context) {
        if (waiting()) launch(context.getApplicationContext());
    }

    /**
     * Saves the current login (it becomes the rollback), then restores the target's saved login
     * or, for a sign-in, clears the game's login, and reopens the game.
     */
    private static void start(Context context, String target, boolean signIn) {
        Context app = context.getApplicationContext();
        AccountSession.Snapshot current = GameAccount.snapshot();
        run(UiStrings.t("Guardando la sesión actual…"), () -> {
            try {
                if (!current.key.isEmpty()) {
                    save(app, current);
                    FeedStore.prefs(app).edit()
                            .putString("account_access_previous", current.key).apply();
                }
                setPending(app, target, signIn);
                if (signIn) {
                    operation = UiStrings.t("Abriendo el inicio de sesión…");
                    root("set -eu\np='" + GAME + "'\nam force-stop \"$p\"\n"
                            + "rm -rf \"/data/data/$p/shared_prefs\"\n");
                } else {
                    operation = UiStrings.t("Cambiando de cuenta…");
                    AccountLoadingOverlay.show(app, operation);
                    root("set -eu\np='" + GAME + "'\ns=\"/data/data/$p/shared_prefs\"\n"
                            + "d='" + directory(app, target) + "'\n"
                            + "[ -d \"$d\" ]\n"
                            + "am force-stop \"$p\"\n"
                            + "o=$(stat -c %u:%g \"/data/data/$p\")\n"
                            + "rm -rf \"$s\"\nmkdir \"$s\"\ncp -a \"$d/.\" \"$s/\"\n"
                            + "chown -R \"$o\" \"$s\"\nchmod 771 \"$s\"\n"
                            + "restorecon -R \"$s\" 2>/dev/null || true\n");
                }
                launch(app);
            } catch (Exception error) {
                setPending(app, "", false);
                AccountLoadingOverlay.hide(app);
                if (!target.equals("new")) {
                    FeedStore.prefs(app).edit().putBoolean("account_access_retry:" + target, true).apply();
                }
                throw error;
            }
        });
    }

    /** Copies the game's login folder to the account's folder and marks it saved. */
    private static void save(Context context, AccountSession.Snapshot account) throws Exception {
        if (!valid(account.key)) throw new IOException("Invalid account");
        File marker = marker(context, account.key);
        if (!marker.getParentFile().isDirectory() && !marker.getParentFile().mkdirs()) {
            throw new IOException("Account access directory");
        }
        String directory = directory(context, account.key);
        root("set -eu\ns='/data/data/" + GAME + "/shared_prefs'\nd='" + directory + "'\n"
                + "[ -d \"$s\" ]\nrm -rf \"$d.new\"\nmkdir -p \"$d.new\"\n"
                + "cp -a \"$s/.\" \"$d.new/\"\nrm -rf \"$d\"\nmv \"$d.new\" \"$d\"\n");
        // The account may have changed while copying; then the copy belongs to another account.
        if (!GameAccount.accepts(account)) throw new IOException("Account changed");
        java.io.FileWriter out = new java.io.FileWriter(marker);
        try { out.write(account.trainer + "\n" + System.currentTimeMillis() + "\n"); }
        finally { out.close(); }
        FeedStore.prefs(context).edit().remove("account_access_renew:" + account.key)
                .remove("account_access_retry:" + account.key).apply();
    }

    private interface Step { void run() throws Exception; }

    /** Runs one operation on the worker; busy from now until it ends. */
    private static void run(String label, Step step) {
        if (busy()) return;
        operation = label;
        worker.execute(() -> {
            try {
                step.run();
            } catch (Exception error) {
                result(UiStrings.t("No se pudo completar la operación. La sesión guardada se conservó."));
            } finally {
                operation = "";
            }
        });
    }

    /** Once a second while a change is pending, checks whether the game shows the account. */
    private static void watch(Context context) {
        if (watching) return;
        watching = true;
        main.postDelayed(new Runnable() {
            @Override public void run() {
                String target = pending;
                if (target.isEmpty()) { watching = false; return; }
                main.postDelayed(this, 1_000L);
                if (busy()) return;
                AccountSession.Snapshot current = GameAccount.snapshot();
                // Only a session that began after the change started counts; the game's previous
                // reports stay fresh for a few seconds after it was stopped.
                boolean ready = !current.key.isEmpty() && current.started > pendingSince
                        && CaptureBridge.mapVisible();
                SharedPreferences prefs = FeedStore.prefs(context);
                if (login) {
                    // Any account the user signs in with is saved; it may be a new one.
                    if (!ready) return;
                    setPending(context, "", false);
                    prefs.edit().remove("account_access_previous").apply();
                    AccountAccess.run(UiStrings.t("Guardando acceso…"), () -> {
                        save(context, current);
                        result(UiStrings.t("Cuenta guardada · ") + current.trainer);
                    });
                } else if (ready && current.key.equals(target)) {
                    setPending(context, "", false);
                    prefs.edit().remove("account_access_previous")
                            .remove("account_access_retry:" + target).apply();
                    AccountLoadingOverlay.hide(context);
                    result(UiStrings.t("Cuenta cambiada · ") + current.trainer);
                } else if (SystemClock.elapsedRealtime() - pendingSince > CONFIRM_MS
                        || ready) {
                    AccountLoadingOverlay.hide(context);
                    if (CaptureBridge.connected() && current.key.isEmpty()) {
                        // The game asks to sign in: the saved access has expired.
                        prefs.edit().putBoolean("account_access_renew:" + target, true).apply();
                        setPending(context, target, true);
                        result(UiStrings.t("El acceso guardado caducó. Inicia sesión para renovarlo."));
                    } else {
                        prefs.edit().putBoolean("account_access_retry:" + target, true).apply();
                        setPending(context, "", false);
                        result(UiStrings.t("No se confirmó la cuenta elegida. Reintenta el acceso."));
                    }
                }
            }
        }, 1_000L);
    }

    private static void setPending(Context context, String target, boolean signIn) {
        pending = target;
        login = signIn;
        pendingSince = SystemClock.elapsedRealtime();
        FeedStore.prefs(context).edit().putString("account_access_pending", target)
                .putBoolean("account_access_login", signIn).apply();
        if (!target.isEmpty()) main.post(() -> watch(context.getApplicationContext()));
    }

    /** Picks up a change left pending by an earlier run of the app. */
    private static synchronized void load(Context context) {
        if (loaded) return;
        loaded = true;
        SharedPreferences prefs = FeedStore.prefs(context);
        String stored = prefs.getString("account_access_pending", "");
        if (!stored.isEmpty() && pending.isEmpty()) {
            setPending(context.getApplicationContext(), stored,
                    prefs.getBoolean("account_access_login", false));
        }
    }

    private static void result(String text) {
        message = text;
        messageUntil = SystemClock.elapsedRealtime() + 10_000L;
    }

    private static void launch(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(GAME);
        if (intent == null) throw new IllegalStateException("Game not installed");
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static boolean valid(String key) {
        return key != null && key.matches("[0-9a-f]{64}");
    }

    private static File marker(Context context, String key) {
        return new File(new File(context.getFilesDir(), "account-access"), key + ".saved");
    }

    private static String directory(Context context, String key) {
        return new File(new File(context.getFilesDir(), "account-access"), key).getAbsolutePath();
    }

    /** Runs a script through the root shell; a non-zero exit throws with its output. */
    private static void root(String script) throws IOException, InterruptedException {
        GameSessionFiles.root(script, null);
    }
}
