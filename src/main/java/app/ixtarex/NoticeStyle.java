/*
 * Stores the notice style in FeedStore preferences as 0, 1 or 2. It defaults to 2 when unset, and
 * any other value, whether read or saved, becomes 0.
 */
package app.ixtarex;

import android.content.Context;

final class NoticeStyle {
    static int read(Context context) {
        int style = FeedStore.prefs(context).getInt("notice_style", 2);
        return style == 1 || style == 2 ? style : 0;
    }

    static void save(Context context, int style) {
        FeedStore.prefs(context).edit().putInt("notice_style",
                style == 1 || style == 2 ? style : 0).apply();
    }
}
