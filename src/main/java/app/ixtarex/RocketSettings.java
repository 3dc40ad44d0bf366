package app.ixtarex;

import android.content.Context;

final class RocketSettings {
    static final int FAST = 1, ATTACK = 2, CAPTURE = 4, CARD = 8, SHADOW = 16, REPLACE = 32;

    static int flags(Context ctx) {
        int stored = FeedStore.prefs(ctx).getInt("rocket_flags", 24) & 31;
        if (FeedStore.prefs(ctx).getBoolean("rocket_smart_swap", true)) stored |= REPLACE;
        return stored;
    }
    static void set(Context ctx, int flag, boolean enabled) {
        if (flag == REPLACE) {
            FeedStore.prefs(ctx).edit().putBoolean("rocket_smart_swap", enabled).apply();
            return;
        }
        int next = flags(ctx) & 31;
        next = enabled ? next | flag : next & ~flag;
        FeedStore.prefs(ctx).edit().putInt("rocket_flags", next).apply();
    }
}
