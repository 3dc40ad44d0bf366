package app.ixtarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** Setup wizard, home account list, "Jugar con", account manager, language, links. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndAccountsTest {
    private static final String GAME = "com.nianticlabs.pokemongo";
    private static final File DEVICE = new File(System.getenv().getOrDefault("IXTAREX_DEVICE", "target/device"));
    private static final File GAME_PREFS = new File(DEVICE, "data/data/" + GAME + "/shared_prefs");
    private Application app;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHosts.serve("{}");
        // Robolectric restarts the clock for each test; AccountSync's throttle keeps the last one's.
        for (String name : new String[] {"next", "migrated"}) {
            java.lang.reflect.Field field = AccountSync.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(null, 0L);
        }
        // Home's close of a leftover game clears this flag in a post to the main looper, which
        // Robolectric drops when a test ends first; a later home would refuse to play or close.
        java.lang.reflect.Field closing = MainActivity.class.getDeclaredField("homeRestartBusy");
        closing.setAccessible(true);
        closing.setBoolean(null, false);
    }

    @Test public void wizardShowsUntilStepsAreMetAndBootstrapStoredDefaults() {
        // A fresh install gets the welcome defaults from the application's start.
        assertTrue(FeedStore.prefs(app).getBoolean(WelcomeSetup.PENDING, false));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertNotNull(find(home.get(), UiStrings.t("Primera configuraci\u00f3n") + " \u00b7 *"));
        assertNull(find(home.get(), UiStrings.t("Gestionar cuentas \u203a")));
        grantAll();
        home.pause().resume();
        idle();
        assertNotNull(find(home.get(), UiStrings.t("Todo listo para jugar")));
        // "Ayuda y permisos" reopens the wizard in review.
        find(home.get(), UiStrings.t("Ayuda y permisos")).performClick();
        idle();
        assertNotNull(find(home.get(), UiStrings.t("Ayuda y permisos") + " \u00b7 *"));
    }

    @Test public void homeListsReportedAccountsAndPlayWithSwitchesThroughRoot() throws Exception {
        installGame();
        String ana = hex("uid-ana"), beto = hex("uid-beto");
        String anaKey = GameAccount.accountKey(ana);
        // A bridge left by an earlier test holds that application's channel key: replace it. The
        // stand-in connects only once (a refused Socket cannot be reused), so wait for the listener.
        if (listening()) {
            CaptureBridge.ensure(app).close();
            waitFor(() -> !listening());
        }
        CaptureBridge.ensure(app);
        waitFor(HomeAndAccountsTest::listening);
        EngineStandIn engine = EngineStandIn.connect(app);
        try {
            // The engine reports Ana; her login (the game's shared_prefs) is saved through su.
            gameLogin("ana");
            engine.poll(ana, "Ana", 40.4, -3.7);
            waitFor(() -> listed(app).contains("Ana"));
            AccountAccess.saveCurrent(app);
            waitFor(() -> AccountAccess.saved(app, anaKey) && !AccountAccess.busy());
            gameLogin("beto");
            engine.poll(beto, "Beto", 40.4, -3.7);
            waitFor(() -> listed(app).contains("Beto") && GameAccount.snapshot().trainer.equals("Beto"));

            grantAll();
            FeedStore.prefs(app).edit().putString("home_account", anaKey).apply();
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Home first closes a game left running, off the main thread; Jugar refuses until that ends.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(thread -> thread.getName().equals("IxtarexHomeRestart")));
            idle();
            assertNotNull(find(home, "Ana"));
            assertNotNull(find(home, "Beto"));
            find(home, UiStrings.t("Jugar con ") + "Ana").performClick();
            // The switch waits 3 s for the game's map, then stops the game and restores Ana's login.
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            waitFor(() -> AccountAccess.pending() && !AccountAccess.busy());
            assertEquals("ana", read(new File(GAME_PREFS, "login.xml")));
            assertTrue(AccountAccess.saved(app, GameAccount.accountKey(beto)));
            // The game comes back signed in as Ana: the switch is confirmed.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            engine.poll(ana, "Ana", 40.4, -3.7);
            waitFor(() -> {
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
                return !AccountAccess.pending();
            });
            assertEquals(UiStrings.t("Cuenta cambiada \u00b7 ") + "Ana", AccountAccess.status(app));
        } finally {
            engine.close();
            waitFor(() -> !CaptureBridge.connected());
        }
    }

    @Test public void homeClosesALeftoverGameOnEntry() throws Exception {
        java.lang.Process start = new ProcessBuilder("su", "-c", "am start -n " + GAME + "/.Main").start();
        assertEquals(0, start.waitFor());
        assertFalse(GameSessionFiles.pid().isEmpty());
        grantAll();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> { try { return GameSessionFiles.pid().isEmpty(); } catch (Exception e) { return false; } });
    }

    @Test public void screensOpenedOverTheGameReturnToTheGame() {
        installGame();
        AccountManagerActivity.open(app);  // as the overlay opens it, from the service
        Activity manager = Robolectric.buildActivity(AccountManagerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        find(manager, UiStrings.t("Volver al juego")).performClick();
        assertTrue(manager.isFinishing());
        assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(ProAccess.require(app));  // the overlay's refusal opens the Pro page
        Activity pro = Robolectric.buildActivity(ProActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        pro.onBackPressed();
        assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Opened from home, back returns to home only.
        Activity fromHome = Robolectric.buildActivity(ProActivity.class).setup().get();
        fromHome.onBackPressed();
        assertTrue(fromHome.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void managerRenamesAndRemovesAnAccount() throws Exception {
        String ana = GameAccount.accountKey(hex("uid-ana")), beto = GameAccount.accountKey(hex("uid-beto"));
        report(900_001L, "uid-ana", "Ana");
        AccountRegistry.migrate(app, GameAccount.snapshot());
        report(900_001L, "uid-beto", "Beto");
        AccountRegistry.migrate(app, GameAccount.snapshot());
        AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        idle();
        ViewGroup card = cardOf(find(manager, "Ana"));
        find(card, UiStrings.t("Editar alias")).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) findEdit(dialog.getWindow().getDecorView())).setText("  Anita  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Anita", AccountRegistry.profile(app, ana).optString("alias"));
        assertTrue(listed(app).contains("Anita"));
        // The active account cannot be removed; the other one can.
        assertFalse(find(cardOf(find(manager, "Beto")), UiStrings.t("Quitar")).isEnabled());
        find(cardOf(find(manager, "Anita")), UiStrings.t("Quitar")).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Beto", listed(app));
        assertNull(find(manager, "Anita"));
        assertEquals(beto, AccountRegistry.list(app, "").get(0).key);
    }

    @Test public void workBegunForOneAccountIsRefusedForTheOther() throws Exception {
        report(900_002L, "uid-ana", "Ana");
        AccountSession.Snapshot ana = GameAccount.require();
        report(900_002L, "uid-beto", "Beto");
        AccountSession.Snapshot beto = GameAccount.require();
        assertFalse(GameAccount.accepts(ana));
        assertTrue(GameAccount.accepts(beto));
        try {
            AccountRegistry.bind(app, ana, "pokemod", "id-of-ana", "manual");
            fail("a link for Ana was written while Beto plays");
        } catch (java.io.IOException refused) {
            assertTrue(AccountRegistry.profile(app, ana.key).optJSONObject("pokemod") == null);
        }
        long now = android.os.SystemClock.elapsedRealtime();
        assertFalse(GameAccount.matchesIdHex(hex("uid-ana"), 900_002L, now));
        assertTrue(GameAccount.matchesIdHex(hex("uid-beto"), 900_002L, now));
        assertFalse(GameAccount.matchesIdHex(hex("uid-beto"), 900_003L, now));
        // A new connection starts a new session even for the same account; a report from a
        // replaced connection changes nothing; a disconnection ends the session.
        report(900_004L, "uid-beto", "Beto");
        assertFalse(GameAccount.accepts(beto));
        beto = GameAccount.require();
        GameAccount.observe(app, hex("uid-ana"), "Ana", "-", "-", "-", 900_002L);
        assertEquals("Beto", GameAccount.snapshot().trainer);
        GameAccount.disconnected(app);
        assertFalse(GameAccount.accepts(beto));
        try {
            GameAccount.require();
            fail("no account is known after a disconnection");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test public void languageChoiceIsStoredAndApplied() {
        LanguageActivity page = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        try {
            View english = find(page, "English");
            while (!english.hasOnClickListeners()) english = (View) english.getParent();
            english.performClick();
            idle();
            assertEquals("en", FeedStore.prefs(app).getString("app_language", ""));
            assertEquals("en", UiStrings.language());
            assertEquals("en", UiStrings.selected());
        } finally {
            UiStrings.choose(app, "auto");
        }
    }

    @Test public void homeLinksOpenDiscordAndAndroidSettings() {
        grantAll();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        find(home, "Discord \u00b7 " + UiStrings.t("Comunidad y soporte")).performClick();
        Intent discord = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, discord.getAction());
        assertTrue(discord.getDataString().startsWith("https://"));
        find(home, UiStrings.t("Ajustes de Android")).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    // ---- helpers ----

    private void report(long connection, String uid, String trainer) throws Exception {
        if (connection != lastConnection) GameAccount.connected(app, connection);
        lastConnection = connection;
        GameAccount.observe(app, hex(uid), trainer, "-", "-", "-", connection);
    }

    private long lastConnection;

    private static boolean listening() {
        try (java.net.Socket probe = new java.net.Socket("127.0.0.1", CaptureChannelAuth.PORT)) {
            return true;
        } catch (java.io.IOException refused) {
            return false;
        }
    }

    private static String listed(Application app) {
        StringBuilder names = new StringBuilder();
        try {
            List<AccountCatalog.Entry> entries = AccountRegistry.list(app, "");
            for (AccountCatalog.Entry entry : entries) names.append(names.length() == 0 ? "" : ",").append(entry.title());
        } catch (Exception unreadable) {
            return "!";
        }
        return names.toString();
    }

    private void grantAll() {
        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ops.setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        FeedStore.prefs(app).edit().putBoolean("setup_engine_ok", true).apply();
    }

    private void installGame() {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(GAME, GAME + ".UnityPlayerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static void gameLogin(String who) throws Exception {
        GAME_PREFS.mkdirs();
        Files.write(new File(GAME_PREFS, "login.xml").toPath(), who.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls a background result for at most 10 s, running the main looper (and its clock) in between. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not reached in 10 s");
    }

    static View find(android.app.Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The view showing exactly this text; a text ending in "*" matches the start only. */
    static View find(View view, String text) {
        if (view instanceof TextView && (text.endsWith("*")
                ? ((TextView) view).getText().toString().startsWith(text.substring(0, text.length() - 1))
                : text.equals(((TextView) view).getText().toString()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findEdit(View view) {
        if (view instanceof EditText) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The account card holding a view: the nearest parent with its own "Editar alias" button. */
    private static ViewGroup cardOf(View view) {
        assertNotNull(view);
        ViewGroup parent = (ViewGroup) view.getParent();
        while (find(parent, UiStrings.t("Editar alias")) == null) parent = (ViewGroup) parent.getParent();
        return parent;
    }
}
