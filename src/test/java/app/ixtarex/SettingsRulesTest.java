package app.ixtarex;

import android.app.Application;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

/** The rules the quick menu and the settings pages rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void coordinateInputAcceptsSeparatorsAndRefusesTheRest() {
        for (String ok : new String[] {"19.4326, -99.1332", "19.4326;-99.1332", "  19.4326   -99.1332 "}) {
            double[] p = CoordinateInput.parse(ok);
            assertEquals(19.4326, p[0], 1e-9);
            assertEquals(-99.1332, p[1], 1e-9);
        }
        String pair = UiStrings.t("Escribe latitud y longitud separadas por una coma.");
        String range = UiStrings.t("Latitud entre -90 y 90; longitud entre -180 y 180.");
        String[][] bad = {{"19,43 -99,13", pair}, {"19.43", pair}, {"", pair}, {"19.43,", pair},
                {"91, 0", range}, {"0, -180.5", range}, {"abc, 1", range}, {"NaN, 1", range}};
        for (String[] b : bad) {
            try { CoordinateInput.parse(b[0]); fail("accepted " + b[0]); }
            catch (IllegalArgumentException e) { assertEquals(b[0], b[1], e.getMessage()); }
        }
    }

    @Test public void quickMenuOrderMovesBySlot() {
        List<String> order = new ArrayList<>(Arrays.asList("a", "b", "c"));
        assertEquals(1, QuickMenuOrder.move(order, "a", 2));
        assertEquals(Arrays.asList("b", "a", "c"), order);
        assertEquals(2, QuickMenuOrder.move(order, "b", 99));     // past the end: last
        assertEquals(Arrays.asList("a", "c", "b"), order);
        assertEquals(0, QuickMenuOrder.move(order, "b", -5));     // before the start: first
        assertEquals(Arrays.asList("b", "a", "c"), order);
        assertEquals(1, QuickMenuOrder.move(order, "a", 1));      // own slot and the next: no move
        assertEquals(1, QuickMenuOrder.move(order, "a", 2));
        assertEquals(Arrays.asList("b", "a", "c"), order);
        assertEquals(-1, QuickMenuOrder.move(order, "z", 0));
        assertEquals(Arrays.asList("b", "a", "c"), order);
    }

    @Test public void quickMenuSettingsMigrateAndClean() {
        // An old stored list (before mini feed, run and help) gains them once, in their places.
        FeedStore.prefs(app).edit().putString(QuickMenuSettings.KEY, "[\"map\",\"feed\",\"bogus\",\"map\",\"heal\"]").apply();
        assertEquals(Arrays.asList("run", "map", "feed", "minifeed", "heal", "help"), QuickMenuSettings.read(app));
        // A later removal by the user stays removed.
        QuickMenuSettings.save(app, Arrays.asList("heal", "nope", "heal", "map"));
        assertEquals(Arrays.asList("heal", "map"), QuickMenuSettings.read(app));
        // Broken JSON falls back to the defaults, which start with run and end with help.
        FeedStore.prefs(app).edit().putString(QuickMenuSettings.KEY, "{").apply();
        List<String> defaults = QuickMenuSettings.read(app);
        assertEquals("run", defaults.get(0));
        assertEquals("help", defaults.get(defaults.size() - 1));
        assertEquals(defaults.indexOf("feed") + 1, defaults.indexOf("minifeed"));
        // The grid is clamped to 1..6 columns and 1..8 rows.
        FeedStore.prefs(app).edit().putInt("quick_menu_columns", 9).putInt("quick_menu_rows", 0).apply();
        assertEquals(6, QuickMenuSettings.capacity(app));
        assertEquals(QuickMenuSettings.IDS.length, QuickMenuSettings.NAMES.length);
        assertEquals(QuickMenuSettings.IDS.length, QuickMenuSettings.ICONS.length);
    }

    @Test public void healFlagsAndWire() {
        assertEquals(2 | 4 | 16, HealSettings.flags(app));  // off by default, options on
        assertEquals(0L, HealSettings.wire(app, false));
        FeedStore.prefs(app).edit().putBoolean("heal_enabled", true).putBoolean("heal_keep_max", true)
                .putBoolean("heal_full", false).apply();
        assertEquals(1 | 2 | 4 | 8, HealSettings.flags(app));
        assertEquals(1 | 2 | 4 | 8, HealSettings.wire(app, true));
    }
}
