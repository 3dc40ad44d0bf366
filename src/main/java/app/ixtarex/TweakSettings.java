/*
 * Reads the tweak preferences written by the settings screen and turns them into values for other
 * code: a profile clamped to 0 to 3, a map level, a frame limit, dimming settings, a short
 * summary, and one packed integer of flags. Two pieces of volatile runtime state, the last screen
 * touch and the last map UI report, feed a time-based bit in that integer.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

final class TweakSettings {
    /**
     * Profile numbers double as card indexes and as the clamping range 0 to 3.
     */
    static final int PROFILE_CUSTOM = 0;
    static final int PROFILE_BALANCED = 1;
    static final int PROFILE_LIGHT = 2;
    static final int PROFILE_AUTO = 3;

    /**
     * Option bits live in the low nine bits; flags() puts the profile in bits 9 and 10 and a
     * map-idle marker in bit 11.
     */
    static final int DIALOGS = 1;
    static final int NEWS = 1 << 1;
    static final int ANIMATIONS = 1 << 2;
    static final int TRANSFER = 1 << 3;
    static final int FAST_MAP = 1 << 5;
    static final int WEEKLY = 1 << 6;
    static final int MEDALS = 1 << 7;
    static final int SPEED = 1 << 8;

    /**
     * Volatile so times written by noteTouch and mapUi are visible to whatever thread calls flags.
     */
    private static volatile long lastUiTouch;

    private static volatile long mapUiAt;
    private static volatile boolean mapUiAvailable;

    static void noteTouch() {
        lastUiTouch = SystemClock.elapsedRealtime();
    }

    static void mapUi(boolean available) {
        mapUiAvailable = available;
        mapUiAt = SystemClock.elapsedRealtime();
    }

    /**
     * Clamps the stored profile, e.g. 7 becomes 3 and -2 becomes 0.
     */
    static int profile(Context context) {
        return Math.max(PROFILE_CUSTOM, Math.min(PROFILE_AUTO,
                FeedStore.prefs(context).getInt("performance_profile", PROFILE_CUSTOM)));
    }

    static String profileName(int value) {
        return UiStrings.t(value == PROFILE_BALANCED ? "Equilibrado"
                : value == PROFILE_LIGHT ? "Ligero"
                : value == PROFILE_AUTO ? "Ahorro en automático" : "Personalizado");
    }

    static void select(Context context, int value) {
        FeedStore.prefs(context).edit().putInt("performance_profile",
                Math.max(PROFILE_CUSTOM, Math.min(PROFILE_AUTO, value))).apply();
    }

    static int customLevel(Context context) {
        return Math.max(0, Math.min(4,
                FeedStore.prefs(context).getInt("tweak_level", 0)));
    }

    static int customFps(Context context) {
        int fps = FeedStore.prefs(context).getInt("tweak_fps", 0);
        return fps == 30 || fps == 60 ? fps : 0;
    }

    static int flags(Context context) {
        SharedPreferences preferences = FeedStore.prefs(context);
        // Each switch contributes its bit when true; fast map counts only in the custom profile.
        int value = DIALOGS * (preferences.getBoolean("tweak_dialogs", false) ? 1 : 0)
                | NEWS * (preferences.getBoolean("tweak_news", false) ? 1 : 0)
                | ANIMATIONS * (preferences.getBoolean("tweak_animations", false) ? 1 : 0)
                | TRANSFER * (preferences.getBoolean("tweak_force_transfer", false) ? 1 : 0)
                | FAST_MAP * (profile(context) == PROFILE_CUSTOM
                && preferences.getBoolean("tweak_fast_map", false) ? 1 : 0)
                | WEEKLY * (preferences.getBoolean("tweak_weekly_summary", false) ? 1 : 0)
                | MEDALS * (preferences.getBoolean("tweak_medals", false) ? 1 : 0);
        // The speed-notice bit is also forced on while ShinySearch reports active.
        value |= SPEED * ((preferences.getBoolean("tweak_speed_notice", false)
                || ShinySearch.active()) ? 1 : 0);
        value |= profile(context) << 9;
        // Map UI was reported recently and the user has not touched the screen in the last 500 ms
        long now = SystemClock.elapsedRealtime();
        // Set when the map UI was reported available under 1800 ms ago and the last touch is at
        // least 500 ms old, e.g. report 1000 ms ago and touch 600 ms ago. With dialogs and news on
        // and the light profile this gives 1 | 2 | 1024 | 2048 = 3075.
        if (mapUiAvailable && now - mapUiAt < 1800L && now - lastUiTouch >= 500L)
            value |= 1 << 11;
        return value;
    }

    static int level(Context context) {
        // Balanced maps to level 1, light and automatic to 4, and custom to the user's own level.
        if (profile(context) == PROFILE_BALANCED) return 1;
        return profile(context) >= PROFILE_LIGHT ? 4 : customLevel(context);
    }

    static int fps(Context context) {
        // Every non-custom profile caps at 30 FPS.
        return profile(context) > 0 ? 30 : customFps(context);
    }

    static boolean dim(Context context) {
        return FeedStore.prefs(context).getBoolean("tweak_dim", false);
    }

    static int dimMinutes(Context context) {
        int value = FeedStore.prefs(context).getInt("tweak_dim_minutes", 3);
        return value == 1 || value == 5 ? value : 3;
    }

    static String summary(Context context) {
        // Non-custom profiles get a short profile name and frame-limit line instead of the option
        // count.
        if (profile(context) > 0)
            return profileName(profile(context)) + " · " + UiStrings.t("30 FPS");
        int level = level(context);
        // Counts set option bits in the low nine bits plus dimming plus a frame limit, e.g.
        // dialogs and medals on, dimming on and 60 FPS give 4 active options.
        int requested = Integer.bitCount(flags(context) & 0x1ff)
                + (dim(context) ? 1 : 0) + (fps(context) > 0 ? 1 : 0);
        return (level > 0 ? UiStrings.t("Carga nivel ") + level
                : UiStrings.t("Carga normal")) + " · "
                + (requested == 0 ? UiStrings.t("sin opciones activas")
                : requested + UiStrings.t(requested == 1
                ? " opción activa" : " opciones activas"));
    }
}
