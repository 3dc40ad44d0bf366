package app.ixtarex;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The overlay shell and its settings pages, driven as the user does: bubble, quick menu, panels. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp-port-xxhdpi")
public class OverlayPanelsTest {
    static final String GAME = "com.nianticlabs.pokemongo";
    private Application app;
    private ServiceController<OverlayService> service;

    @Before public void start() throws Exception {
        // The clocks restart with each test while GameVisibility's cache is static: start it afresh.
        for (String f : new String[] {"wallCursor", "checked", "foregroundAt"}) {
            java.lang.reflect.Field field = GameVisibility.class.getDeclaredField(f);
            field.setAccessible(true);
            field.setLong(null, 0L);
        }
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        front(GAME);
        service = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        idle(500);
    }

    @After public void stop() { service.destroy(); idle(10); }

    private void front(String pkg) {
        idle(1);
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Shown views of every window, topmost window first. */
    private List<View> shown() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> windows = wm.getViews(), all = new ArrayList<>();
        for (int i = windows.size() - 1; i >= 0; i--) walk(windows.get(i), all);
        return all;
    }

    private static void walk(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out);
    }

    private static String text(View v) {
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
        if (t == null || t.length() == 0) t = v.getContentDescription();
        return t == null ? "" : t.toString();
    }

    /** The view saying what, in Spanish or in the shown language. */
    private View find(String what) {
        for (String w : new String[] {what, UiStrings.t(what)}) {
            for (View v : shown()) if (text(v).equalsIgnoreCase(w)) return v;
            for (View v : shown()) if (text(v).contains(w)) return v;
        }
        return null;
    }

    private boolean showing(String what) { return find(what) != null; }

    private void tap(String what) {
        View hit = find(what);
        assertNotNull("nothing shown says " + what, hit);
        View target = hit;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        (target.isClickable() ? target : hit).performClick();
        idle(100);
    }

    private View bubble() { return find("Ixtarex: abrir o cerrar controles"); }

    private void tapBubble() {
        View b = bubble();
        long now = SystemClock.uptimeMillis();
        b.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(200);
    }

    /** Opens the quick menu: a tap on the bubble first closes an open panel. */
    private void menu() {
        tapBubble();
        if (!showing("Editar minimenú")) tapBubble();
        assertTrue(showing("Editar minimenú"));
    }

    private Class<?> startedActivity() {
        Intent i = shadowOf(app).getNextStartedActivity();
        try { return i == null || i.getComponent() == null ? null : Class.forName(i.getComponent().getClassName()); }
        catch (ClassNotFoundException e) { return null; }
    }

    @Test public void bubbleFollowsGameAndOpensQuickMenu() {
        assertNotNull("bubble window added", bubble());
        tapBubble();
        assertTrue(showing(QuickMenuSettings.title("coords")));
        assertTrue(showing("Editar minimenú"));
        front(app.getPackageName());  // the user leaves the game: bubble and menu go away
        idle(900);
        assertNull(bubble());
        assertFalse(showing("Editar minimenú"));
    }

    @Test public void helpTileSearchesAndOpensArticle() {
        menu();
        tap("Ayuda y guías");
        EditText search = null;
        for (View v : shown()) if (v instanceof EditText && UiStrings.t("Buscar una función, ajuste o problema").equals(String.valueOf(((EditText) v).getHint()))) search = (EditText) v;
        assertNotNull(search);
        search.setText("GPS");
        idle(100);
        assertFalse(showing("Pokémon feed"));  // filtered out
        tap("Leer guía");
        assertFalse(showing("Buscar una función, ajuste o problema"));
        assertTrue(showing("GPS"));
    }

    @Test public void typedCoordinatesTeleportAndMalformedAreRefused() {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        menu();
        tap(QuickMenuSettings.title("coords"));
        EditText field = (EditText) find("Latitud y longitud del destino");
        View fly = null;
        for (View v : shown()) if (v instanceof android.widget.Button && text(v).equals(UiStrings.t("Volar"))) fly = v;
        field.setText("19.4326 -99,1332x");
        assertFalse(fly.isEnabled());
        fly.performClick();
        assertEquals(UiStrings.t("Escribe latitud y longitud separadas por una coma."), String.valueOf(field.getError()));
        field.setText("19.4326, -99.1332");
        assertTrue(fly.isEnabled());
        while (shadowOf(app).getNextStartedService() != null) { }
        fly.performClick();
        idle(100);
        Intent gps = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if ("TELEPORT".equals(i.getAction())) gps = i;
        assertNotNull("teleport sent to NativeGpsService", gps);
        assertEquals(NativeGpsService.class.getName(), gps.getComponent().getClassName());
        assertEquals(19.4326, gps.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-99.1332, gps.getDoubleExtra("lon", 0), 1e-9);
    }

    @Test public void quickMenuEditorMovesTileAndKeepsIt() {
        menu();
        tap("Editar minimenú");
        List<String> before = QuickMenuSettings.read(app);
        String first = before.get(0);
        View row = null;
        for (View v : shown()) if (v.isFocusable() && QuickMenuSettings.title(first).equals(String.valueOf(v.getContentDescription()))) { row = v; break; }
        assertNotNull(row);
        assertTrue(row.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        List<String> after = QuickMenuSettings.read(app);
        assertEquals(first, after.get(1));
        assertEquals(before.get(1), after.get(0));
        service.destroy();  // a new start of the overlay shows the stored order
        service = Robolectric.buildService(OverlayService.class).create().startCommand(0, 2);
        idle(500);
        menu();
        View a = find(QuickMenuSettings.title(after.get(0))), b = find(QuickMenuSettings.title(first));
        assertNotNull(a); assertNotNull(b);
        assertTrue(shown().indexOf(a) < shown().indexOf(b));
    }

    @Test public void settingsPagesStoreTheirControls() {
        QuickMenuSettings.save(app, Arrays.asList("settings", "heal"));
        menu();
        tap(QuickMenuSettings.title("settings"));
        tap("Asistencia de captura");
        tap("Asistencia de Aves de Galar");
        idle(100);
        ((CompoundButton) find("Auto-capturar aves de Galar")).performClick();
        assertTrue(FeedStore.prefs(app).getBoolean("galar_autocatch", false));

        menu();
        tap(QuickMenuSettings.title("heal"));
        CompoundButton revive = (CompoundButton) find("Revivir Pokémon debilitados");
        assertFalse(revive.isEnabled());
        ((CompoundButton) find("Activar Auto curar")).performClick();
        assertTrue(revive.isEnabled());
        revive.performClick();
        assertEquals(1 | 4 | 16, HealSettings.flags(app));


        menu();
        tap(QuickMenuSettings.title("settings"));
        tap("Apariencia e IV");
        tap(UiStrings.t("Personalizado"));
        assertEquals(4, FeedStore.prefs(app).getInt("inventory_style", -1));
    }

    @Test public void noticesPageStoresStyle() {
        QuickMenuSettings.save(app, Arrays.asList("notices"));
        menu();
        tap(QuickMenuSettings.title("notices"));
        tap("Sencillo");
        assertEquals(0, NoticeStyle.read(app));
    }

    @Test public void proPagesLeadToSubscription() {
        QuickMenuSettings.save(app, Arrays.asList("settings", "raids"));
        menu();
        tap(QuickMenuSettings.title("raids"));
        assertEquals(ProActivity.class, startedActivity());
        menu();
        tap(QuickMenuSettings.title("settings"));
        tap("Combates Max");
        assertTrue(showing("Esta función requiere Ixtarex Pro."));
        tap("Suscripción Pro");
        idle(100);
        assertEquals(ProActivity.class, startedActivity());
    }

    @Test public void bigPagesRefuseWithoutProOrAccount() {
        ShinySearchPanel shiny = new ShinySearchPanel(app);
        while (shadowOf(app).getNextStartedActivity() != null) { }
        click(shiny, "Iniciar búsqueda");
        assertEquals(ProActivity.class, startedActivity());
        assertFalse(ShinySearch.active());

        MaxRoutePanel max = new MaxRoutePanel(app, new TravelState(app));
        click(max, "Iniciar recorrido");
        assertEquals(UiStrings.t("Requiere suscripción"), ShadowToast.getTextOfLatestToast());
        assertFalse(MaxRoute.active());

        BulkTransferPanel bulk = new BulkTransferPanel(app);
        ShadowToast.reset();
        click(bulk, "Revisar inventario");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(BulkTransfer.active());
    }

    @Test public void raidFeedListsEngineRaids() throws Exception {
        long now = System.currentTimeMillis();
        NearbyMapData.bind("u1");
        String gym = "1-7,1,19.43,-99.13,1,2,1,150," + (now - 60_000) + "," + (now + 600_000) + ","
                + hex("RAID_LEVEL_5") + ",-,0," + hex("Fuente Azul");
        String egg = "1-8,1,19.44,-99.14,1,2,1,0," + (now + 60_000) + "," + (now + 900_000) + ","
                + hex("RAID_LEVEL_1") + ",-,0," + hex("Torre Roja");
        String ended = "1-9,1,19.45,-99.15,1,2,1,0,0," + (now - 1000) + ",-,-,0," + hex("Vieja");
        NearbyMapData.accept(new String[] {"MAP", "x", "u1", "1", "0", "1", gym + ";" + egg + ";" + ended}, SystemClock.elapsedRealtime());
        RaidFeedPanel panel = new RaidFeedPanel(app, new TravelState(app), () -> { });
        List<View> views = new ArrayList<>();
        walk(panel, views);
        int fuente = -1, torre = -1;
        for (int i = 0; i < views.size(); i++) {
            if (text(views.get(i)).equals("Fuente Azul")) fuente = i;
            if (text(views.get(i)).equals("Torre Roja")) torre = i;
            assertNotEquals("Vieja", text(views.get(i)));
        }
        assertTrue("hatched level 5 before the level 1 egg", fuente >= 0 && torre > fuente);
        NearbyMapData.reset();
    }

    private static String hex(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(java.nio.charset.StandardCharsets.UTF_8)) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static void click(View root, String label) {
        List<View> views = new ArrayList<>();
        walk(root, views);
        for (View v : views) if (text(v).equals(UiStrings.t(label))) { v.performClick(); idle(100); return; }
        fail("no " + label);
    }
}
