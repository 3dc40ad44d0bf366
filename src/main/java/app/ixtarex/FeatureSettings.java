package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

final class FeatureSettings {
    static int speedTenths(Context context) {
        return Math.max(10, Math.min(500, FeedStore.prefs(context).getInt("gps_speed_tenths", 85)));
    }

    static void initialize(Context context) {
        SharedPreferences preferences = FeedStore.prefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains("inventory_iv")) editor.putBoolean("inventory_iv", true);
        if (!preferences.contains("detail_iv")) editor.putBoolean("detail_iv", true);
        if (!preferences.contains("detail_showcase")) editor.putBoolean("detail_showcase", true);
        if (!preferences.contains("block_cooldown")) editor.putBoolean("block_cooldown", true);
        if (!preferences.contains("cooldown_banner")) editor.putBoolean("cooldown_banner", true);
        if (!preferences.contains("encounter_stats")) editor.putBoolean("encounter_stats", true);
        if (!preferences.contains("map_shiny")) editor.putBoolean("map_shiny", true);
        if (!preferences.contains("tap_walk")) editor.putBoolean("tap_walk", true);
        if (!preferences.contains("gps_joystick_visible")) editor.putBoolean("gps_joystick_visible", true);
        if (!preferences.contains("heal_notice_sound")) editor.putBoolean("heal_notice_sound", true);
        if (!preferences.contains("gps_speed_tenths")) editor.putInt("gps_speed_tenths", 85);
        editor.apply();
    }

    static int inventoryStyle(Context context) {
        return Math.max(0, Math.min(4, FeedStore.prefs(context).getInt("inventory_style", 0)));
    }

    static int visualFlags(Context context) {
        SharedPreferences preferences = FeedStore.prefs(context);
        int flags = (preferences.getBoolean("inventory_iv", true) ? 1 : 0)
                | (preferences.getBoolean("detail_iv", true) ? 2 : 0);
        flags |= Math.min(2, inventoryStyle(context)) << 3;
        flags |= preferences.getBoolean("detail_showcase", true) ? 1 << 5 : 0;
        return flags;
    }
}
