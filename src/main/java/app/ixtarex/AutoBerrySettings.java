/*
 * Auto berry switches for wild autocatch, raid rewards and Max rewards, stored as separate
 * preferences instead of the old WILD_BERRY, RAID_BERRY and MAX_BERRY bits of assist_flags. A
 * switch that was never written is seeded once from its legacy bit. flags() rebuilds those three
 * bits from the switches and keeps every other saved bit (BERRY, PAUSE_BERRY included). The wild
 * berry is effective only while the berry order of the pipeline in use is not empty: Simple
 * (visual) uses the assist order, Extreme the loadout order.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

/** Per-context auto berry switches. */
final class AutoBerrySettings {
    static final String WILD = "auto_berry_wild";
    static final String RAID = "auto_berry_raid";
    static final String MAX = "auto_berry_max";

    /** True when autocatch runs in Simple (visual) mode. */
    static boolean visual(Context context) {
        return CaptureSettings.read(context).mode == CaptureConfig.Mode.SIMPLE;
    }

    static int flags(Context context, int savedFlags, boolean visual) {
        int flags = savedFlags & ~(CaptureAssist.WILD_BERRY | CaptureAssist.RAID_BERRY
                | CaptureAssist.MAX_BERRY);
        if (wild(context, visual)) flags |= CaptureAssist.WILD_BERRY;
        if (raid(context)) flags |= CaptureAssist.RAID_BERRY;
        if (max(context)) flags |= CaptureAssist.MAX_BERRY;
        return flags;
    }

    /** The autocatch switch as it applies to the current mode. */
    static boolean wild(Context context) {
        return wild(context, visual(context));
    }

    static boolean wild(Context context, boolean visual) {
        return read(context, WILD, CaptureAssist.WILD_BERRY)
                && !MightyBerrySettings.generalOrder(context, visual).isEmpty();
    }

    static void setWild(Context context, boolean enabled) { write(context, WILD, enabled); }

    static boolean raid(Context context) { return read(context, RAID, CaptureAssist.RAID_BERRY); }

    static void setRaid(Context context, boolean enabled) { write(context, RAID, enabled); }

    static boolean max(Context context) { return read(context, MAX, CaptureAssist.MAX_BERRY); }

    static void setMax(Context context, boolean enabled) { write(context, MAX, enabled); }

    private static synchronized boolean read(Context context, String key, int legacyBit) {
        SharedPreferences prefs = FeedStore.prefs(context);
        if (!prefs.contains(key)) {
            prefs.edit().putBoolean(key, (CaptureAssist.savedFlags(context) & legacyBit) != 0)
                    .apply();
        }
        return prefs.getBoolean(key, false);
    }

    private static void write(Context context, String key, boolean enabled) {
        FeedStore.prefs(context).edit().putBoolean(key, enabled).apply();
    }
}
