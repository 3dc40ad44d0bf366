package app.ixtarex;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.os.Looper;
import android.os.Process;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The engine link: handshake, account, the lines the app sends per POLL, recovery, engine install. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EngineLinkTest {
    static final String GAME = "com.nianticlabs.pokemongo";
    static final String UID = "0a1b2c3d4e5f6071", UID2 = "1122334455667788";
    private Application app;
    private ServiceController<OverlayService> overlay;
    private EngineStandIn engine;

    /** The game in front, the overlay running (it starts CaptureBridge) and a stand-in engine linked. */
    static ServiceController<OverlayService> overlayWithGame(Application app) throws Exception {
        for (String f : new String[] {"wallCursor", "checked", "foregroundAt"}) {
            java.lang.reflect.Field field = GameVisibility.class.getDeclaredField(f);
            field.setAccessible(true);
            field.setLong(null, 0L);
        }
        java.lang.reflect.Field active = CaptureBridge.class.getDeclaredField("active");
        active.setAccessible(true);
        CaptureBridge stale = (CaptureBridge) active.get(null);
        if (stale != null) stale.close();
        ShadowSettings.setCanDrawOverlays(true);
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(GAME, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        ServiceController<OverlayService> service =
                Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        idle(100);
        CaptureBridge.ensure(app);
        return service;
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { Thread.sleep(25); idle(5); }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    static List<String> lines(EngineStandIn engine, String prefix) {
        List<String> out = new ArrayList<>();
        synchronized (engine.received) {
            for (String line : engine.received) if (line.startsWith(prefix + " ")) out.add(line);
        }
        return out;
    }

    /** POLL capability bits: all that CaptureBridge tests, as the stand-in's own POLL carries them. */
    static final long BITS = 0xffff_ffffL;

    /** A POLL as the engine sends it (layout in CaptureBridge.session), with heal report `heal`. */
    static void poll(EngineStandIn engine, String uid, String heal) throws Exception {
        engine.send("POLL 0 0 " + uid + " Ash - - - " + BITS + " 0 - 1 0 0 0,0,0,0,0,-1,-1,-1,-1,-1,-1 - " + heal
                + " - 0,0,0,0");
    }

    /** Polls twice as the engine and returns the last `prefix` line the app sent for them. */
    static String[] pollFor(EngineStandIn engine, String uid, String prefix) throws Exception {
        engine.poll(uid, "Ash", Double.NaN, Double.NaN);  // the stand-in's own POLLs carry this account
        int before = lines(engine, "CONTROL").size();
        poll(engine, uid, "0,0,0,0,0," + uid);
        poll(engine, uid, "0,0,0,0,0," + uid);
        waitFor("CONTROL after POLL", () -> lines(engine, "CONTROL").size() >= before + 2);
        List<String> got = lines(engine, prefix);
        return got.get(got.size() - 1).split(" ");
    }

    @Before public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        overlay = overlayWithGame(app);
        engine = EngineStandIn.connect(app);
    }

    @After public void stop() {
        engine.close();
        overlay.destroy();
        idle(10);
    }

    /** The handshake, and a POLL account becoming the app's account (a second replaces it). */
    @Test public void handshakeAndAccount() throws Exception {
        waitFor("READY accepted", CaptureBridge::connected);
        waitFor("INVENTORYCFG", () -> !lines(engine, "INVENTORYCFG").isEmpty());
        pollFor(engine, UID, "CONTROL");
        idle(10);
        assertEquals(GameAccount.accountKey(UID), GameAccount.snapshot().key);
        assertEquals("Ash", GameAccount.snapshot().trainer);
        pollFor(engine, UID2, "CONTROL");
        idle(10);
        assertEquals(GameAccount.accountKey(UID2), GameAccount.snapshot().key);
    }

    /** Auto spin on puts the spin bit into the next CONTROL; off takes it out again. */
    @Test public void autoSpinReachesControl() throws Exception {
        FeedStore.prefs(app).edit().putBoolean("spin_stops", true).putBoolean("spin_gyms", true).commit();
        String[] off = pollFor(engine, UID, "CONTROL");
        assertTrue(CaptureBridge.startSpin());
        String[] on = pollFor(engine, UID, "CONTROL");
        int visual = FeatureSettings.visualFlags(app);
        assertEquals(List.of(visual + "->" + (visual | 4)), changes(off, on));
        CaptureBridge.stopSpin();
        assertTrue(changes(on, pollFor(engine, UID, "CONTROL")).contains((visual | 4) + "->" + visual));
    }

    /** Turning auto heal on changes the heal extension of the next CONTROL (not Pro-gated). */
    @Test public void autoHealReachesControl() throws Exception {
        String[] off = pollFor(engine, UID, "CONTROL");
        FeedStore.prefs(app).edit().putBoolean("heal_enabled", true).commit();
        String[] on = pollFor(engine, UID, "CONTROL");
        long flags = HealSettings.flags(app);
        assertEquals(List.of((flags & ~1L) + "->" + flags), changes(off, on));
    }

    /** Autocapture, transfer and gifts stay off on the wire without Pro. */
    @Test public void proJobsStayOffOnTheWire() throws Exception {
        pollFor(engine, UID, "CONTROL");
        assertFalse(CaptureBridge.startCapture());
        FeedStore.prefs(app).edit().putBoolean("gift_enabled", true).commit();
        String[] control = pollFor(engine, UID, "CONTROL");
        assertEquals("0", control[3]);
        assertEquals("0", control[7]);
        assertEquals("0", lines(engine, "GIFTCFG").get(lines(engine, "GIFTCFG").size() - 1).split(" ")[2]);
        assertEquals(UiStrings.t("Requiere suscripción"), BulkTransfer.begin(app, false));
    }

    /** A frame with a bad field ends that session with a log line; the app accepts the next link. */
    @Test public void badFrameIsRefusedAndLinkRecovers() throws Exception {
        pollFor(engine, UID, "CONTROL");
        ShadowLog.clear();
        engine.send("NEARBY " + UID + " 1 0 1 1-1,1,95,0,0,0,0,0,0,0,-,-,0,-");
        waitFor("session end", () -> GameAccount.snapshot().key.isEmpty() && !CaptureBridge.connected());
        assertTrue(ShadowLog.getLogsForTag("IxtarexChannel").stream()
                .anyMatch(l -> l.msg.contains("Local channel interrupted")));
        engine.close();
        engine = EngineStandIn.connect(app);
        pollFor(engine, UID, "CONTROL");
        assertTrue(CaptureBridge.connected());
    }

    /** Setup's engine step: the loader and engine land in the device folder and the old game is stopped. */
    @Test public void engineInstallThroughRoot() throws Exception {
        File device = new File(System.getenv().getOrDefault("IXTAREX_DEVICE", "target/device"));
        File dir = new File(device, "data/local/tmp/ixtarex-capture");
        String pid = GameSessionFiles.pid();
        if (pid.isEmpty()) {  // the game's process, as the su stand-in plays it
            pid = "7777";
            new File(device, "proc/" + pid).mkdirs();
            Files.write(new File(device, "proc/" + pid + "/cmdline").toPath(), (GAME + "\0").getBytes("UTF-8"));
            Files.write(new File(device, "proc/" + pid + "/stat").toPath(), (pid + " (pokemongo) S"
                    + " 0".repeat(18) + " 12345 0 0\n").getBytes("UTF-8"));
        }
        File game = new File(device, "proc/" + pid);
        assertEquals(pid, GameSessionFiles.pid());
        // The session watch's probe sees the game running, by the identity of its process.
        String probe = GameSessionFiles.root(GameProcessProbe.script(false), null);
        assertEquals(probe, GameSessionPolicy.RUNNING, GameSessionPolicy.presence(probe));
        assertTrue(probe, GameSessionPolicy.processIdentity(probe).contains(":" + pid + ":"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<String> message = new AtomicReference<>();
        NativeCaptureInstaller.prepareForLaunch(activity, message::set);
        waitFor("engine prepared", () -> message.get() != null);
        assertEquals(UiStrings.t("Motor preparado para Pokémon GO."), message.get());
        assertTrue(NativeCaptureInstaller.preparedOk());
        assertFalse(game.exists());
        assertEquals("", GameSessionFiles.pid());
        for (String name : new String[] {"capture-loader", "libpokeshun_bridge.so"}) {
            assertArrayEquals(name, Files.readAllBytes(new File(app.getFilesDir(), "engine/" + name).toPath()),
                    Files.readAllBytes(new File(dir, name).toPath()));
        }
        String watcher = new String(Files.readAllBytes(new File(dir, "watcher.pid").toPath())).trim();
        probe = GameSessionFiles.root(GameProcessProbe.script(true), null);
        assertEquals(probe, GameSessionPolicy.CLOSED, GameSessionPolicy.presence(probe));
        assertEquals(watcher, GameSessionPolicy.watcher(probe));
    }

    /** Fields that differ between two CONTROL lines as "old->new", leaving out revision and guard serial. */
    private static List<String> changes(String[] a, String[] b) {
        assertEquals(a.length, b.length);
        List<String> out = new ArrayList<>();
        for (int i = 3; i < a.length; i++) {
            if (!a[i].equals(b[i]) && !a[i].matches("[0-9],[^,]+,-?[0-9]+,[0-9]+")) out.add(a[i] + "->" + b[i]);
        }
        return out;
    }
}
