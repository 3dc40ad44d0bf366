package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

final class ResearchSettings {
    static final String ENABLED = "research_enabled";
    static final String TODAY = "research_today";
    static final String EVENTS = "research_events";
    static final String SPECIAL = "research_special";
    static final String PASS = "research_pass";

    static int flags(Context context) {
        SharedPreferences preferences = FeedStore.prefs(context);
        return (preferences.getBoolean(ENABLED, false) ? 1 : 0) |
                (preferences.getBoolean(TODAY, true) ? 1 << 1 : 0) |
                (preferences.getBoolean(EVENTS, true) ? 1 << 2 : 0) |
                (preferences.getBoolean(SPECIAL, true) ? 1 << 3 : 0) |
                (preferences.getBoolean(PASS, true) ? 1 << 4 : 0);
    }

    static int wire(Context context, boolean ready) {
        return ready ? flags(context) : 0;
    }
}
