/*
 * Reads the Auto Bag preferences BagPanel writes and packs them for BAGCFG. flags has bit 1 =
 * enabled. Each of the 14 items (BagPanel.NAMES order) keeps its own maximum, -1 = no limit.
 * map lists the limited items as "itemId:max" joined by ",", for example "1:50,701:25"; with no
 * limited item it is "-", the same neutral value the bridge sends when the engine is not ready.
 */
package app.ixtarex;

import android.content.Context;

/** Auto Bag preferences and their BAGCFG form. */
final class BagSettings {
    /** Game item ids, in BagPanel.NAMES order. */
    static final int[] ITEMS = {1, 2, 3, 701, 703, 705, 706, 707, 101, 102, 103, 104, 201, 202};

    static boolean enabled(Context context) {
        return FeedStore.prefs(context).getBoolean("bag_enabled", false);
    }

    static int flags(Context context) {
        return enabled(context) ? 1 : 0;
    }

    static String map(Context context) {
        StringBuilder map = new StringBuilder();
        for (int index = 0; index < ITEMS.length; index++) {
            int limit = max(context, index);
            if (limit < 0) continue;
            if (map.length() > 0) map.append(',');
            map.append(ITEMS[index]).append(':').append(limit);
        }
        return map.length() == 0 ? "-" : map.toString();
    }

    static int max(Context context, int index) {
        int value = FeedStore.prefs(context).getInt(key(index), -1);
        return value < 0 ? -1 : Math.min(99999, value);
    }

    static void max(Context context, int index, int value) {
        FeedStore.prefs(context).edit()
                .putInt(key(index), value < 0 ? -1 : Math.min(99999, value)).apply();
    }

    private static String key(int index) {
        return "bag_max_" + ITEMS[index];
    }
}
