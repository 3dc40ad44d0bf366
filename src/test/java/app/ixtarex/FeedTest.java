package app.ixtarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Feed polling (server, Pokemod, both merged), the feed list, community upload, shiny search. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private Context app;
    private SharedPreferences prefs;
    private ServiceController<FeedService> service;

    /** Three spawns around the default centre (19.4326, -99.1332): two within 1 km, one ~18 km north. */
    static JSONObject data() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject().put("spawns", new JSONArray()
                .put(spawn("101", 25, 19.4330, -99.1330, now + 600).put("iv", 100).put("cp", 500))
                .put(spawn("102", 1, 19.4340, -99.1340, now + 300).put("iv", 40))
                .put(spawn("103", 25, 19.6000, -99.1300, now + 900)));
    }

    static JSONObject spawn(String id, int species, double lat, double lon, long expiry) throws Exception {
        return new JSONObject().put("id", id).put("species", species).put("lat", lat).put("lon", lon)
                .put("expiry", expiry);
    }

    /** A fresh process-wide feed gate: its send interval and backoff would otherwise carry over between tests. */
    static void resetGate() throws Exception {
        java.lang.reflect.Field gate = FeedRequests.class.getDeclaredField("gate");
        gate.setAccessible(true);
        gate.set(null, null);
    }

    /** The game account as the engine reports it (the server feed runs only for a known account). */
    static void account(Context app) throws Exception {
        GameAccount.connected(app, 7);
        GameAccount.observe(app, "7531", "Ash", "-", "-", "-", 7);
    }

    /** Reports the account again (it goes stale after 5 s of device time). */
    static void keepAccount(Context app) throws Exception {
        GameAccount.observe(app, "7531", "Ash", "-", "-", "-", 7);
    }

    /** Idles the main looper until the stored feed status passes, at most ~10 s. */
    static String awaitStatus(SharedPreferences prefs, Predicate<String> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            keepAccount(RuntimeEnvironment.getApplication());
            shadowOf(Looper.getMainLooper()).idle();
            String status = prefs.getString("status", "");
            if (done.test(status)) return status;
            Thread.sleep(50);
        }
        throw new AssertionError("status stayed: " + prefs.getString("status", ""));
    }

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = FeedStore.prefs(app);
        resetGate();
    }

    @After public void tearDown() {
        if (service != null) service.destroy();
        GameAccount.disconnected(app);
    }

    private void startFeed() {
        service = Robolectric.buildService(FeedService.class, new Intent(app, FeedService.class)).create()
                .startCommand(0, 1);
    }

    private static String ids(List<JSONObject> rows) {
        StringBuilder out = new StringBuilder();
        for (JSONObject row : rows) out.append(out.length() == 0 ? "" : ",").append(row.optString("encounter_id"));
        return out.toString();
    }

    @Test public void serverFeedFillsTheListWithRadiusAndSpeciesFilters() throws Exception {
        TestHosts.serve(data().toString());
        account(app);
        startFeed();
        assertEquals("Servidor · 3 encuentros", awaitStatus(prefs, s -> s.startsWith("Servidor")));
        assertEquals(3, new JSONArray(prefs.getString("rows", "[]")).length());
        // The list orders by soonest expiry, then the radius and species filters narrow it.
        assertEquals("102,101,103", ids(FeedStore.matches(app)));
        prefs.edit().putString("feed_radius_km", "5").commit();
        assertEquals("102,101", ids(FeedStore.matches(app)));
        prefs.edit().putString("species", "25").putInt("iv", 90).commit();
        assertEquals("101", ids(FeedStore.matches(app)));
    }

    @Test public void pokemodProviderAloneDecodesItsRepliesWithinTheRadius() throws Exception {
        TestHosts.serve(data().toString());
        prefs.edit().putBoolean("feed_server_default_v1", true).putBoolean("feed_server", false)
                .putString("feed_radius_km", "5").commit();
        startFeed();
        String status = awaitStatus(prefs, s -> s.startsWith("Pokemod"));
        assertEquals("Pokemod · 2 encuentros recibidos", status);
        JSONArray rows = new JSONArray(prefs.getString("rows", "[]"));
        assertEquals(2, rows.length());
        assertEquals("pokemod", rows.getJSONObject(0).getString("provider"));
        assertEquals("102,101", ids(FeedStore.matches(app)));
    }

    @Test public void bothProvidersMergedKeepPokemodRowsWhenPgsharpCannotDecode() throws Exception {
        TestHosts.serve(data().toString());
        // A captured access, so the PGSharp request reaches its wire encryption (placeholder key).
        PgsharpAccess.save(app, new JSONObject().put("envelope", new JSONObject().put("token", "t"))
                .put("mask", 0));
        prefs.edit().putBoolean("feed_server_default_v1", true).putBoolean("feed_server", false)
                .putBoolean("feed_dual", true).commit();
        startFeed();
        String status = awaitStatus(prefs, s -> s.startsWith("Pokemod "));
        assertTrue(status, status.startsWith("Pokemod 3 + PGSharp 0 · 3"));
        assertTrue(status, status.endsWith(" · Parcial: PGSharp: " + UiStrings.t("respuesta inválida")));
        JSONArray rows = new JSONArray(prefs.getString("rows", "[]"));
        assertEquals(3, rows.length());
        for (int i = 0; i < rows.length(); i++) assertEquals("pokemod", rows.getJSONObject(i).getString("provider"));
        assertEquals("Pokemod + PGSharp", FeedSources.label(prefs));
    }

    @Test public void communityUploadPostsSightingsSigned() throws Exception {
        StandInServer server = TestHosts.serve(data().toString());
        assertNotNull(server);
        NearbyMapData.bind("u1");
        NearbyMapData.accept(new String[]{"MAP", "x", "u1", "1", "0", "1",
                "3-777,3,19.4330,-99.1330,-1,-1,0,147,0,0,-,-,0,-,abc1"}, SystemClock.elapsedRealtime());
        CommunityShare.collect(app);
        CommunityShare.flush(app);
        String got = null;
        for (int i = 0; i < 200 && got == null; i++) {
            for (String line : server.handled)
                if (line.startsWith("POST api.example/v1/community/sightings")) got = line;
            if (got == null) Thread.sleep(50);
        }
        assertNotNull("no upload reached the server", got);
        assertTrue(got, got.startsWith("POST api.example/v1/community/sightings -> 200 "));
        JSONObject body = new JSONObject(got.substring(got.indexOf('{')));
        JSONObject item = body.getJSONArray("wild").getJSONObject(0);
        assertEquals("777", item.getString("id"));
        assertEquals(147, item.getInt("species"));
        assertEquals("abc1", item.getString("spawnpoint"));
    }

    @Test public void shinySearchStartIsRefusedWithoutPro() throws Exception {
        TestHosts.serve(data().toString());
        assertEquals(UiStrings.t("Esta función requiere Ixtarex Pro."), ShinySearch.start(app, 5, 10));
        assertTrue(!ShinySearch.active());
    }
}
