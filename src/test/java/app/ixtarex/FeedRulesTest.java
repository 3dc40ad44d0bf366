package app.ixtarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Error paths and rules under feed polling: refusals, backoff, API signing, body validation. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {
    private Context app;
    private SharedPreferences prefs;
    private ServiceController<FeedService> service;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = FeedStore.prefs(app);
        FeedTest.resetGate();
    }

    @After public void tearDown() {
        if (service != null) service.destroy();
        GameAccount.disconnected(app);
    }

    private void startFeed() {
        service = Robolectric.buildService(FeedService.class, new Intent(app, FeedService.class)).create()
                .startCommand(0, 1);
    }

    private static String retry(String message) {
        return message + UiStrings.t(" · se reintentará");
    }

    @Test public void serverRateLimitShowsTheWaitAndBacksOff() throws Exception {
        JSONObject data = FeedTest.data().put("faults", new JSONObject().put("api.example/v1/feed",
                new JSONObject().put("status", 429).put("error", "rate_limited")));
        TestHosts.serve(data.toString());
        FeedTest.account(app);
        startFeed();
        String wait = UiStrings.t("Próxima consulta del feed en %d s");
        assertEquals(retry(String.format(wait, 65)), FeedTest.awaitStatus(prefs, s -> s.contains("65")));
        // No direct fallback after a refusal: nothing stored, and the refusal is kept across restarts.
        assertEquals("[]", prefs.getString("rows", "[]"));
        SharedPreferences budget = app.getSharedPreferences("feed_budget", Context.MODE_PRIVATE);
        assertEquals(1, budget.getInt("failures", 0));
        assertTrue(budget.getLong("blocked_until", 0) > System.currentTimeMillis() + 60_000);
        // The service retries after 120 s; the second refusal doubles the gate's backoff.
        for (int second = 0; second < 121; second++) {
            FeedTest.keepAccount(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(retry(String.format(wait, 130)), FeedTest.awaitStatus(prefs, s -> s.contains("130")));
        assertEquals(2, budget.getInt("failures", 0));
    }

    @Test public void providerRefusalsAndBadBodiesShowTheirMessage() throws Exception {
        JSONObject data = FeedTest.data().put("faults", new JSONObject().put(
                "meal.pokemod.dev/api/v1/pokemon/by_distance_filter", new JSONObject().put("broken", true)));
        TestHosts.serve(data.toString());
        prefs.edit().putBoolean("feed_server_default_v1", true).putBoolean("feed_server", false).commit();
        startFeed();
        String broken = retry(UiStrings.t("No se pudo actualizar el feed"));
        assertEquals(broken, FeedTest.awaitStatus(prefs, s -> s.equals(broken)));
        data.getJSONObject("faults").put("meal.pokemod.dev/api/v1/pokemon/by_distance_filter",
                new JSONObject().put("status", 429).put("error", "rate_limited"));
        TestHosts.serve(data.toString());
        prefs.edit().putLong("config_revision", prefs.getLong("config_revision", 0) + 1).commit();
        String refused = retry(UiStrings.t("El proveedor respondió HTTP ") + 429);
        assertEquals(refused, FeedTest.awaitStatus(prefs, s -> s.equals(refused)));
        assertEquals("[]", prefs.getString("rows", "[]"));
    }

    @Test public void apiClientSignsCallsAndReportsErrorReplies() throws Exception {
        TestHosts.serve(FeedTest.data().toString());
        JSONObject sighting = new JSONObject().put("wild", new JSONArray().put(new JSONObject()
                .put("id", "1").put("species", 1).put("lat", 1).put("lng", 1))).put("ivs", new JSONArray());
        assertEquals(1, ApiClient.signed(app, "POST", "/v1/community/sightings", sighting).getInt("accepted"));
        expectError(() -> ApiClient.signed(app, "POST", "/v1/unknown", new JSONObject()), 404, "not_found");
        // A key the server never registered fails the signature check.
        prefs.edit().putString("api_install_key", new String(new char[64]).replace('\0', 'a')).commit();
        expectError(() -> ApiClient.signed(app, "POST", "/v1/community/sightings", sighting),
                401, null);
    }

    interface Call { Object run() throws Exception; }

    private static void expectError(Call call, int status, String code) throws Exception {
        try {
            call.run();
            fail("expected HTTP " + status);
        } catch (ApiClient.ApiException e) {
            assertEquals(status, e.status);
            // The JDK's connection (unlike Android's) gives no body for a streamed POST's 401.
            if (status != 401) assertEquals(code, e.code);
        }
    }

    @Test public void requestPolicyBackoffDoublesToItsCapAndRestoresWithinBounds() {
        FeedRequestPolicy policy = new FeedRequestPolicy();
        long[] seconds = {65, 130, 260, 520, 900, 900};
        for (long expected : seconds) {
            policy.rejected(1_000);
            assertEquals(expected * 1000, policy.delay(1_000));
        }
        policy.success();
        policy.sent(1_000);
        assertEquals(FeedRequestPolicy.INTERVAL, policy.delay(1_000));
        // Stored deadlines far ahead are cut to the interval and the 15-minute maximum.
        FeedRequestPolicy restored = new FeedRequestPolicy();
        restored.restore(0, 1_000_000, 1_000_000 + 3_600_000, 1_000_000 + 3_600_000, 9);
        assertEquals(FeedRequestPolicy.MAX_BACKOFF, restored.delay(0));
        assertEquals(5, restored.failures);
    }

    @Test public void feedBodiesWithBadRowsAreRejectedWhole() throws Exception {
        long expiry = System.currentTimeMillis() / 1000 + 600;
        JSONObject good = new JSONObject().put("encounter_id", "1").put("species_id", 25)
                .put("latitude", 19.43).put("longitude", -99.13).put("expires_at", expiry);
        assertEquals(2, FeedStore.validate(body(1, good, new JSONObject(good.toString()).put("encounter_id", "2"))).length());
        String[] bad = {
                body(2, good),
                body(1, good, good),
                body(1, new JSONObject(good.toString()).put("iv", 101)),
                body(1, new JSONObject(good.toString()).put("latitude", 91)),
                body(1, new JSONObject(good.toString()).put("shiny_for_account", "true")),
        };
        for (String body : bad) {
            try {
                FeedStore.validate(body);
                fail("accepted " + body);
            } catch (JSONException expected) { }
        }
    }

    /** FeedMerge: one spawn reported twice 9 m apart east-west at Madrid's latitude becomes one row. */
    @Test public void duplicatesAFewMetresApartCollapse() throws Exception {
        JSONObject west = new JSONObject().put("species_id", 25).put("expires_at", 1000)
                .put("latitude", 40.4168).put("longitude", -3.703805);
        JSONObject east = new JSONObject(west.toString()).put("longitude", -3.70369885);
        assertEquals(1, FeedMerge.dedupe(new JSONArray().put(west).put(east)).length());
    }

    private static String body(int version, JSONObject... rows) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject row : rows) list.put(row);
        return new JSONObject().put("schema_version", version).put("pokemon", list).toString();
    }
}
