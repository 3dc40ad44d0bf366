package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

/** Auto berry settings for Mighty Pokémon captures. */
final class MightyBerrySettings {
    static final String ENABLED = "auto_berry_mighty";
    static final String GENERAL = "mighty_berry_general";
    static final String ORDER = "mighty_berry_order";

    static synchronized boolean enabled(Context context, boolean visual) {
        SharedPreferences prefs = FeedStore.prefs(context);
        if (!prefs.contains(ENABLED)) {
            prefs.edit().putBoolean(ENABLED,
                    AutoBerrySettings.wild(context, AutoBerrySettings.visual(context)))
                    .apply();
        }
        return prefs.getBoolean(ENABLED, false);
    }

    static boolean general(Context context) {
        return FeedStore.prefs(context).getBoolean(GENERAL, true);
    }

    static String generalOrder(Context context, boolean visual) {
        return visual ? CaptureAssist.berries(context)
                : CaptureLoadoutSettings.read(context).berries;
    }

    static String order(Context context, boolean visual) {
        String order = general(context)
                ? generalOrder(context, visual)
                : FeedStore.prefs(context).getString(
                        ORDER, generalOrder(context, visual));
        return CaptureLoadout.validOrder(order, 5) ? order : "";
    }

    static void useGeneral(Context context, boolean enabled) {
        SharedPreferences prefs = FeedStore.prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!enabled && !prefs.contains(ORDER)) {
            editor.putString(ORDER, generalOrder(context,
                    AutoBerrySettings.visual(context)));
        }
        editor.putBoolean(GENERAL, enabled).apply();
    }

    static String wire(Context context, String owner, boolean automationReady) {
        boolean mightyEnabled = automationReady &&
                enabled(context, false);
        boolean extremeEnabled = automationReady &&
                enabled(context, true);
        return (owner.isEmpty() ? "-" : owner) + " " +
                (mightyEnabled ? 1 : 0) + " " +
                (extremeEnabled ? 1 : 0) + " " +
                digits(order(context, false)) + " " +
                digits(order(context, true));
    }

    private static String digits(String order) {
        return order.isEmpty() ? "0" : order;
    }
}
