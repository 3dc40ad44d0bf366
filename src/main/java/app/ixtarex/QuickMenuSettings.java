/*
 * Keeps the user's ordered list of quick-menu action ids in shared preferences as a JSON array.
 * Each id's title and icon are found by its position in the parallel IDS, NAMES and ICONS arrays,
 * and grid capacity comes from clamped column and row preferences. read first runs three one-shot
 * migrations, each guarded by its own flag, that insert newer ids into an existing list, and then
 * returns the parsed list. parse and save both drop unknown and repeated ids, so callers only ever
 * see known, unique ids in stored order.
 */
package app.ixtarex;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Catalog of quick menu actions. IDS, NAMES and ICONS are parallel arrays;
 * stored menus are migrated when newer actions are added.
 */
final class QuickMenuSettings {
    /**
     * Preference key holding the JSON array of ids; the three flag keys below record which
     * migrations have already run.
     */
    static final String KEY = "quick_menu_items_v1";
    private static final String MINI_FEED_ADDED = "quick_menu_minifeed_v1";
    private static final String RUN_ADDED = "quick_menu_run_v1";
    private static final String HELP_ADDED = "quick_menu_help_v1";
    static final int MAX_ITEMS = 48;
    /**
     * Position i in IDS, NAMES and ICONS describes the same action, so an entry must be added or
     * removed at the same position in all three arrays; each currently holds 33 entries.
     */
    static final String[] IDS = {"speed", "map", "coords", "settings", "capture", "transfer", "feed",
            "accounts", "spin", "research", "activity", "nests", "heal", "raids", "max", "gyms",
            "cooldown", "notices", "incubate", "gifts", "buddy", "tweaks", "routes", "minifeed",
            "hotspots", "run", "shiny", "raidfeed", "rocketroute", "maxroute", "raidroute", "feedroute",
            "help"};
    static final String[] NAMES = {"Velocidad", "Mapa", "Coordenadas", "Ajustes", "Autocaptura",
            "Autotransferencia", "Feed", "Cuentas", "Autogiro", "Auto investigación", "Actividad",
            "Nidos Combee", "Auto curar", "Incursiones", "Combates Max", "Gimnasios", "Cooldown",
            "Avisos del juego", "Auto incubar", "Gestor de regalos", "Auto compañero", "Mejoras",
            "Auto rutas", "Mini Feed", "Lugares calientes", "Iniciar giros y capturas", "Búsqueda shiny",
            "Feed de incursiones", "Ruta GO Rocket", "Ruta de Combates Max", "Ruta de incursiones",
            "Ruta de feed", "Ayuda y guías"};
    static final int[] ICONS = {5, 0, 6, 4, 9, 10, 1, 14, 11, 16, 12, 13, 17, 8, 28, 15, 3, 30, 34, 18,
            19, 20, 21, 36, 41, 44, 49, 8, 29, 28, 8, 21, 50};

    static int columns(Context context) {
        // Out-of-range stored values are pulled to the nearest bound of 1..6 rather than rejected,
        // with 4 as the default.
        return Math.max(1, Math.min(6, FeedStore.prefs(context).getInt("quick_menu_columns", 4)));
    }

    static int rows(Context context) {
        // Same clamping as columns, over 1..8 with a default of 5.
        return Math.max(1, Math.min(8, FeedStore.prefs(context).getInt("quick_menu_rows", 5)));
    }

    static int capacity(Context context) {
        // One cell is withheld when PrivateAccess.allowed is true, so the default 4 × 5 grid gives
        // a capacity of 20, or 19 in that case.
        int reserved = PrivateAccess.allowed(context) ? 1 : 0;
        return columns(context) * rows(context) - reserved;
    }

    static int index(String id) {
        // Linear search; a null or unknown id returns -1, which title maps to an empty string and
        // icon maps to 4.
        for (int index = 0; index < IDS.length; index++) if (IDS[index].equals(id)) return index;
        return -1;
    }

    static String title(String id) {
        int index = index(id);
        return index < 0 ? "" : NAMES[index];
    }

    static int icon(String id) {
        int index = index(id);
        return index < 0 ? 4 : ICONS[index];
    }

    static List<String> defaults() {
        // Takes the first twelve ids (speed through nests), inserts minifeed right after feed,
        // prepends run and appends help, giving 15 items that already contain everything the
        // migrations in read would add.
        List<String> value = new ArrayList<>(Arrays.asList(IDS).subList(0, 12));
        int feed = value.indexOf("feed");
        value.add(feed + 1, "minifeed");
        value.add(0, "run");
        value.add("help");
        return value;
    }

    static List<String> read(Context context) {
        // Migrations run in the order mini feed, run, help, and each flag is set once, so an id
        // the user removes later is never reinserted.
        if (!FeedStore.prefs(context).getBoolean(MINI_FEED_ADDED, false)) {
            FeedStore.prefs(context).edit().putBoolean(MINI_FEED_ADDED, true).apply();
            if (FeedStore.prefs(context).getString(KEY, null) != null) {
                List<String> value = parse(context);
                if (!value.contains("minifeed")) {
                    int feed = value.indexOf("feed");
                    // Places minifeed after feed, or at the end when feed was removed and indexOf
                    // gives -1.
                    value.add(feed < 0 ? value.size() : feed + 1, "minifeed");
                    save(context, value);
                }
            }
        }
        // With nothing stored, parse returns defaults, which already start with run, so nothing is
        // saved and only the flag is set.
        if (!FeedStore.prefs(context).getBoolean(RUN_ADDED, false)) {
            List<String> value = parse(context);
            if (!value.contains("run")) {
                value.add(0, "run");
                save(context, value);
            }
            FeedStore.prefs(context).edit().putBoolean(RUN_ADDED, true).apply();
        }
        if (!FeedStore.prefs(context).getBoolean(HELP_ADDED, false)) {
            // Unlike the earlier steps this one always writes the list, even when none was stored,
            // so the defaults become the stored list after the first read; the array is written
            // directly because parse has already filtered it.
            List<String> value = parse(context);
            if (!value.contains("help")) value.add("help");
            JSONArray values = new JSONArray();
            for (String id : value) values.put(id);
            FeedStore.prefs(context).edit().putString(KEY, values.toString())
                    .putBoolean(HELP_ADDED, true).apply();
        }
        // Parsing again makes the result reflect whatever the migrations wrote.
        return parse(context);
    }

    private static List<String> parse(Context context) {
        String raw = FeedStore.prefs(context).getString(KEY, null);
        // A missing list and malformed JSON both fall back to defaults rather than to an empty
        // menu.
        if (raw == null) return defaults();
        try {
            JSONArray values = new JSONArray(raw);
            List<String> value = new ArrayList<>();
            for (int index = 0; index < values.length(); index++) {
                String id = values.optString(index, "");
                // Entries that are not known ids are dropped, and for repeats the first occurrence
                // wins, which keeps the stored order.
                if (index(id) >= 0 && !value.contains(id)) value.add(id);
            }
            return value;
        } catch (JSONException ignored) {
            return defaults();
        }
    }

    /**
     * Keeps the caller's order and drops unknown ids and later duplicates; apply writes
     * asynchronously, but later reads in this process see the new value at once.
     */
    static void save(Context context, List<String> ids) {
        JSONArray values = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (String id : ids) {
            if (index(id) >= 0 && seen.add(id)) values.put(id);
        }
        FeedStore.prefs(context).edit().putString(KEY, values.toString()).apply();
    }
}
