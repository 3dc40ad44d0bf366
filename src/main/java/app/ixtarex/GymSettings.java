package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

final class GymSettings {
    static int flags(Context context) {
        SharedPreferences prefs = FeedStore.prefs(context);
        return (prefs.getBoolean("gym_auto", false) ? 1 : 0)
                | (prefs.getBoolean("gym_dodge", true) ? 2 : 0)
                | (prefs.getBoolean("gym_next", true) ? 4 : 0);
    }

    static int wire(Context context, boolean privateRoute) {
        return privateRoute ? flags(context) : 0;
    }
}
