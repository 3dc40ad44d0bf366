package app.ixtarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Location, map, routes, cooldown and nests, each through the app's own entry. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = LocationAndRoutesTest.TestProviders.class)
public class LocationAndRoutesTest {
    /** Lets the test see what the app writes into the system's test location providers. */
    @Implements(LocationManager.class)
    public static class TestProviders extends ShadowLocationManager {
        @Implementation protected void setTestProviderEnabled(String provider, boolean enabled) {
            setProviderEnabled(provider, enabled);
        }
        @Implementation protected void setTestProviderLocation(String provider, Location location) {
            setLastKnownLocation(provider, location);
        }
    }

    private static final String GAME = "com.nianticlabs.pokemongo";
    private static final double LAT = 19.4326, LON = -99.1332;
    private android.app.Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<Intent> started = new ArrayList<>();
    private int startId;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        mockLocation(AppOpsManager.MODE_ALLOWED);
        CaptureBridge.releaseIfUnused();  // a bridge left by an earlier test holds that test's context
    }

    @After public void tearDown() {
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        idle(10);
    }

    /** Start and teleport put the position into the system's test providers; no mock-location op, no move. */
    @Test public void startAndTeleportSetTheMockLocation() {
        Location home = NativeGpsService.lastLocation(app);
        NativeGpsService.start(app, null);
        pump();
        assertTrue(NativeGpsService.running);
        assertNear(home.getLatitude(), home.getLongitude(), gps());
        NativeGpsService.teleport(app, LAT + 0.02, LON + 0.01);
        waitFor(() -> Math.abs(gps().getLatitude() - (LAT + 0.02)) < 1e-6);
        assertNear(LAT + 0.02, LON + 0.01, gps());
        mockLocation(AppOpsManager.MODE_ERRORED);
        started.clear();
        NativeGpsService.teleport(app, LAT, LON);
        pump();
        assertTrue(started.isEmpty());
    }

    /** A tap on the map, then "Caminar", walks the foot route the routing server gives. */
    @Test public void mapTapWalksTheStreetRoute() throws Exception {
        TestHosts.serve("{}");
        StreetRoute.enabled(app, true);
        NativeGpsService.start(app, at(LAT, LON));
        pump();
        MapPanel panel = show(new MapPanel(app, new TravelState(app)));
        tapMap(panel, LAT + 0.003, LON + 0.001);
        click(panel, "Caminar");
        waitFor(() -> NativeGpsService.walking);
        Intent walk = started.get(started.size() - 1);
        assertEquals("WALK_ROUTE", walk.getAction());
        assertTrue(walk.getBooleanExtra("street", false));
        double[] points = walk.getDoubleArrayExtra("routePoints");
        assertTrue("street route has intermediate points", points.length >= 8);
        assertEquals(LAT + 0.003, points[points.length - 2], 1e-6);
    }

    /** The hotspot list comes from the server, ordered by local clock; a row saves a favourite and flies. */
    @Test public void hotspotsListSavesFavouriteAndFlies() throws Exception {
        TestHosts.serve("{\"hotspots\":["
                + "{\"name\":\"Zocalo\",\"city\":\"CDMX\",\"country\":\"MX\",\"zone\":\"America/Mexico_City\",\"lat\":19.4326,\"lon\":-99.1332,\"tags\":[\"raids\"]},"
                + "{\"name\":\"Shibuya\",\"city\":\"Tokyo\",\"country\":\"JP\",\"zone\":\"Asia/Tokyo\",\"lat\":35.6595,\"lon\":139.7005,\"tags\":[\"early\"]},"
                + "{\"name\":\"Nowhere\",\"city\":\"X\",\"country\":\"XX1\",\"zone\":\"Mars/Base\",\"lat\":1,\"lon\":1}]}");
        NativeGpsService.start(app, at(LAT, LON));
        pump();
        MapPanel panel = show(new MapPanel(app, new TravelState(app)));
        panel.hotspots();
        View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(list, "Actualizar lugares");
        waitFor(() -> text(list).contains("Zocalo"));
        String shown = text(list);
        assertTrue(shown, shown.indexOf("Shibuya") < shown.indexOf("Zocalo"));
        assertFalse(shown.contains("Nowhere"));
        assertTrue(shown.contains(HotspotTime.clock("Asia/Tokyo", new java.util.Locale(UiStrings.language()),
                System.currentTimeMillis()).substring(0, 1)));
        click(list, "Guardar favorito");
        MapLibrary.Favorite saved = MapLibrary.get(app).at(35.6595, 139.7005);
        assertNotNull(saved);
        assertEquals("Shibuya", saved.name);
        panel.hotspots();
        View again = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(again, "Volar");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Volar");
        waitFor(() -> Math.abs(gps().getLatitude() - 35.6595) < 1e-6);
    }

    /** A saved route starts from "Mis rutas", which is Pro: without Pro it leads to the subscription. */
    @Test public void savedRouteStartLeadsToSubscription() {
        MapLibrary.get(app).clearRoutes();
        MapLibrary.get(app).saveRoute(new RoutePath("Parque", Arrays.asList(
                new double[]{LAT, LON}, new double[]{LAT + 0.001, LON}, new double[]{LAT + 0.002, LON + 0.001})),
                RouteWalker.LOOP, 2);
        RoutesPanel panel = show(new RoutesPanel(app, new TravelState(app)));
        assertTrue(text(panel).contains("Parque"));
        click(panel, "Iniciar ruta");
        pump();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ProActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(NativeGpsService.running);
    }

    /** The nests and the GPX page's "Abrir Nidos": the game comes back and the nest list (Pro) shows the Pro page. */
    @Test public void nestsOpenToTheProPage() {
        installGame();
        appOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(GAME, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        ServiceController<OverlayService> overlay = Robolectric.buildService(OverlayService.class).create();
        services.put(OverlayService.class, overlay);
        overlay.startCommand(0, ++startId);
        idle(100);
        OverlayService.returnFromNests(app, false);
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(GAME, game.getComponent().getPackageName());
        idle(800);
        String screen = overlayText();
        assertTrue(screen, screen.contains(UiStrings.t("Esta función requiere Ixtarex Pro.")));
    }

    /**
     * One engine session: a double tap in the game flies there, the cooldown panel registers and
     * clears the account's last action, and an open official route is not walked without Pro.
     */
    @Test public void engineSessionJobs() throws Exception {
        installGame();
        appOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(GAME, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        NativeGpsService.start(app, at(LAT, LON));
        pump();
        CaptureBridge.ensure(app);
        EngineStandIn engine = EngineStandIn.connect(app);
        try {
            String uid = "0a1b2c3d4e5f6071";
            engine.poll(uid, "Ash", Double.NaN, Double.NaN);
            waitFor(() -> !GameAccount.snapshot().key.isEmpty());
            String account = GameAccount.snapshot().key;

            // 16: double tap fly
            FeedStore.prefs(app).edit().putBoolean("map_double_fly", true).apply();
            engine.poll(uid, "Ash", LAT + 0.01, LON);
            for (int i = 0; i < 200 && Math.abs(gps().getLatitude() - (LAT + 0.01)) > 1e-6; i++) {
                Thread.sleep(20);
                idle(20);
                engine.poll(uid, "Ash", LAT + 0.01, LON);
            }
            assertNear(LAT + 0.01, LON, gps());

            // 22: cooldown register and clear
            CooldownDb.get(app).clear(account);
            CooldownPanel cooldown = show(new CooldownPanel(app, new TravelState(app), () -> { }, () -> { }));
            click(cooldown, "Registrar acción ahora");
            assertNotNull(CooldownDb.get(app).read(account));
            click(cooldown, "Borrar referencia de esta cuenta");
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(10);
            assertNull(CooldownDb.get(app).read(account));

            // 20: an open official route is not walked without Pro
            RouteSettings.auto(app, true);
            engine.send("ROUTE " + uid + " 1 r1 1700000000000 0 1 1 0 0 0 " + hex("Centro") + " "
                    + LAT + "," + LON + ";" + (LAT + 0.002) + "," + LON);
            waitFor(() -> OfficialRoute.current() != null);
            AutoRouteDriver.tick(app);
            idle(50);
            assertEquals("Recorrido automático apagado", AutoRouteDriver.status);
            assertFalse(NativeGpsService.officialAllowed(app, OfficialRoute.current().key()));
            assertTrue(NativeGpsService.officialRouteKey.isEmpty());
        } finally {
            engine.close();
        }
    }

    // ---- device helpers ----

    private void mockLocation(int mode) { appOp(AppOpsManager.OPSTR_MOCK_LOCATION, mode); }

    private void appOp(String op, int mode) {
        app.getSystemService(AppOpsManager.class).setMode(op, Process.myUid(), app.getPackageName(), mode);
    }

    private void installGame() {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Runs the main looper and starts the GPS service the app asked for. */
    private void pump() {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (!NativeGpsService.class.getName().equals(i.getComponent().getClassName())) continue;
                started.add(i);
                @SuppressWarnings("unchecked")
                ServiceController<NativeGpsService> c = (ServiceController<NativeGpsService>) services.get(NativeGpsService.class);
                if (c == null) services.put(NativeGpsService.class, c = Robolectric.buildService(NativeGpsService.class, i).create());
                else c.withIntent(i);
                c.startCommand(0, ++startId);
            }
        }
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private Location gps() {
        Location l = app.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return l != null ? l : at(Double.NaN, Double.NaN);
    }

    private static Location at(double lat, double lon) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    private static void assertNear(double lat, double lon, Location l) {
        assertEquals(lat, l.getLatitude(), 1e-6);
        assertEquals(lon, l.getLongitude(), 1e-6);
    }

    private static String hex(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(java.nio.charset.StandardCharsets.UTF_8)) out.append(String.format("%02x", b));
        return out.toString();
    }

    // ---- view helpers ----

    private <T extends View> T show(T view) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setContentView(view);
        idle(50);
        return view;
    }

    private void tapMap(View root, double lat, double lon) {
        MapView view = find(root, MapView.class);
        MapLibreMap[] map = new MapLibreMap[1];
        view.getMapAsync(m -> map[0] = m);
        idle(50);
        PointF p = map[0].getProjection().toScreenLocation(new LatLng(lat, lon));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle(50);
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the first view whose text or description is the label (translated as the app shows it). */
    private void click(View root, String label) {
        View target = labelled(root, UiStrings.t(label));
        assertNotNull("no view labelled " + label + " in: " + text(root), target);
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        assertTrue(label + " is enabled", target.isEnabled());
        target.performClick();
        idle(50);
    }

    private static View labelled(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())
                || label.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = labelled(((ViewGroup) v).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            out.append(text(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    private String overlayText() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        StringBuilder out = new StringBuilder();
        for (View v : wm.getViews()) out.append(text(v));
        return out.toString();
    }
}
