/*
 * Reads the preferences GiftPanel writes. flags packs the five switches into bits 1, 2, 4, 8 and
 * 16; for example, enabled with opening and sending on gives 7.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

final class GiftSettings {
    static int flags(Context c) {
        SharedPreferences p = FeedStore.prefs(c);
        return (p.getBoolean("gift_enabled", false) ? 1 : 0)
                | (p.getBoolean("gift_open", true) ? 2 : 0)
                | (p.getBoolean("gift_send", true) ? 4 : 0)
                | (p.getBoolean("gift_stickers", false) ? 8 : 0)
                | (p.getBoolean("gift_pills", true) ? 16 : 0);
    }
    static int minLevel(Context c) { return Math.max(0, Math.min(4, FeedStore.prefs(c).getInt("gift_min_level", 0))); }
    static boolean enabled(Context c) { return FeedStore.prefs(c).getBoolean("gift_enabled", false); }
}
