package app.ixtarex;

import android.app.Application;
import android.os.SystemClock;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import static app.ixtarex.EngineLinkTest.UID;
import static app.ixtarex.EngineLinkTest.idle;
import static app.ixtarex.EngineLinkTest.lines;
import static app.ixtarex.EngineLinkTest.pollFor;
import static app.ixtarex.EngineLinkTest.waitFor;
import static org.junit.Assert.*;

/** Engine frames through the real CaptureBridge socket, seen where the app keeps them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EngineFramesTest {
    private Application app;
    private ServiceController<OverlayService> overlay;
    private EngineStandIn engine;

    @Before public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        overlay = EngineLinkTest.overlayWithGame(app);
        engine = EngineStandIn.connect(app);
        pollFor(engine, UID, "CONTROL");
        idle(10);
    }

    @After public void stop() {
        engine.close();
        overlay.destroy();
        idle(10);
    }

    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /** Sends a frame and waits until the app has answered a POLL after it (so it has been read). */
    private void frame(String line) throws Exception {
        engine.send(line);
        pollFor(engine, UID, "CONTROL");
        idle(10);
    }

    private long total(String scope, String key) {
        return JournalDb.get(app).totals(scope).optLong(key);
    }

    /** An EVENT is acknowledged and counted in the journal totals; a repeat counts once. */
    @Test public void eventsFillTheJournal() throws Exception {
        String account = "account:" + GameAccount.snapshot().key;
        String id = "spin-" + System.nanoTime();
        long spins = total("all", "spins"), mine = total(account, "spins"), dust = total("all", "dust");
        frame("EVENT " + id + " 1700000000000 SPIN 0 1:3,701:1");
        frame("EVENT " + id + " 1700000000000 SPIN 0 1:3,701:1");
        assertTrue(lines(engine, "ACK").stream().anyMatch(l -> l.endsWith(" " + id)));
        assertEquals(spins + 1, total("all", "spins"));
        assertEquals(mine + 1, total(account, "spins"));
        frame("EVENT p" + id + " 1700000000001 PARTICLES 120 mp:250");
        assertEquals(dust + 120, total("all", "dust"));
        JSONObject last = JournalDb.get(app).recent(account).getJSONObject(0);
        assertEquals("PARTICLES", last.getString("kind"));
        assertEquals(250, last.getInt("particles"));
        // Unconfirmed dust (-1) is counted apart; a throw carrying particles is refused.
        long unknown = total("all", "unknownDust");
        frame("EVENT u" + id + " 1700000000002 GYMSPIN -1 none");
        assertEquals(unknown + 1, total("all", "unknownDust"));
        engine.send("EVENT t" + id + " 1700000000003 THROW 0 mp:5");
        waitFor("session end", () -> !CaptureBridge.connected());
    }

    /** A NEARBY update is published once its last page arrives, only for the bound account. */
    @Test public void nearbyPagesBuildTheMapLayer() throws Exception {
        String gym = "1-42,1,40.4168,-3.7038,2,3,0,150,0,0,-,-,0," + hex("Puerta del Sol");
        String stop = "0-7,0,40.4170,-3.7040,-1,-1,0,0,0,0,-,-,0,-";
        frame("NEARBY " + UID + " 5 0 2 " + gym);
        assertTrue(NearbyMapData.snapshot(SystemClock.elapsedRealtime()).isEmpty());
        frame("NEARBY " + UID + " 5 1 2 " + stop);
        List<NearbyMapData.Row> rows = NearbyMapData.snapshot(SystemClock.elapsedRealtime());
        assertEquals(2, rows.size());
        assertEquals("Puerta del Sol", rows.get(0).name);
        assertEquals(40.4168, rows.get(0).lat, 1e-9);
        frame("NEARBY 99aa 6 0 1 -");
        assertEquals(2, NearbyMapData.snapshot(SystemClock.elapsedRealtime()).size());
        assertTrue(NearbyMapData.snapshot(SystemClock.elapsedRealtime() + 8_000).isEmpty());
    }

    /** A ROUTE frame becomes the official route; "no route" clears it; a bad state is refused. */
    @Test public void routeFrames() throws Exception {
        frame("ROUTE " + UID + " 1 r1 1700000000000 0 1 3 1 2 125.5 " + hex("Centro")
                + " 40.0,-3.0;40.001,-3.0;40.002,-3.001");
        OfficialRoute route = OfficialRoute.current();
        assertNotNull(route);
        assertEquals("r1", route.id);
        assertEquals("Centro", route.name);
        assertEquals(3, route.points.size());
        assertEquals(125.5, route.travelled, 1e-9);
        assertEquals(GameAccount.snapshot().key, route.owner);
        frame("ROUTE " + UID + " 1 -");
        assertNull(OfficialRoute.current());
        engine.send("ROUTE " + UID + " 1 r2 1 0 1 9 0 0 0 - -");
        waitFor("session end", () -> !CaptureBridge.connected());
    }

    /** BULKSTATE links the inventory engine; with no run (Pro needed) status and pages are not kept. */
    @Test public void bulkTransferFrames() throws Exception {
        assertFalse(CaptureBridge.bulkReady());
        frame("BULKSTATE 1 0 - 0 0 0 0 0 0 0 0 0 0");
        assertTrue(CaptureBridge.bulkReady());
        assertEquals(UID, CaptureBridge.bulkOwner());
        frame("BULKSTATE 1 12 " + UID + " 2 10 10 3 7 0 0 0 0 0");
        frame("XFERROWS 12 " + UID + " 0 0 0 -");
        assertNull(BulkTransfer.status());
        assertNull(BulkTransfer.preview(app));
        assertEquals(UiStrings.t("Requiere suscripción"), BulkTransfer.begin(app, true));
        assertFalse(BulkTransfer.active());
    }

    /** POLL field 17 reports a confirmed heal run: the app shows a notice in the game. */
    @Test public void healReportBecomesANotice() throws Exception {
        int before = lines(engine, "NOTICE").size();
        EngineLinkTest.poll(engine, UID, "7,4,3,2,1," + UID);
        for (int i = 0; i < 40 && lines(engine, "NOTICE").size() == before; i++) {
            idle(50);
            pollFor(engine, UID, "CONTROL");
        }
        assertTrue(lines(engine, "NOTICE").subList(before, lines(engine, "NOTICE").size()).stream()
                .anyMatch(l -> l.contains(hex(UiStrings.t("Auto curar")))));
        // A heal report for another account is ignored, a bad count is refused.
        EngineLinkTest.poll(engine, UID, "8,4,3,2,1,99aa");
        pollFor(engine, UID, "CONTROL");
        assertTrue(CaptureBridge.connected());
        EngineLinkTest.poll(engine, UID, "9,4,x,2,1," + UID);
        waitFor("session end", () -> !CaptureBridge.connected());
    }
}
