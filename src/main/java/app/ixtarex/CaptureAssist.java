package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

final class CaptureAssist {
    static final int MANUAL = 0x0001, SIMPLE = 0x0002, INTRO = 0x0004, MOTION = 0x0008;
    static final int ACTIONS = 0x0010, CURVE = 0x0040, HEADSHOT = 0x0020, RETURN = 0x0080;
    static final int IV = 0x0100, BACKGROUND = 0x0200, CARD = 0x0400, BERRY = 0x0800;
    static final int SCENERY = 0x2000;
    static final int DETAILED_IV = 0x4000;
    static final int RAID = 0x8000, RAID_PASS = 0x10000, RAID_FAST = 0x20000, RAID_ATTACK = 0x40000;
    static final int RAID_DODGE = 0x80000, MAX_ATTACK = 0x100000, MAX_NO_CHARGE = 0x200000;
    static final int MAX_FAST = 0x400000, MAX_CAPTURE = 0x800000, WILD_BERRY = 0x1000000;
    static final int RAID_BERRY = 0x2000000, MAX_BERRY = 0x4000000, PAUSE_BERRY = 0x1000;
    static final int RAID_FLAGS = RAID | RAID_PASS | RAID_FAST | RAID_ATTACK | RAID_DODGE | RAID_BERRY;
    static final int MAX_FLAGS = MAX_ATTACK | MAX_NO_CHARGE | MAX_FAST | MAX_CAPTURE | MAX_BERRY;
    static final int DEFAULTS = SIMPLE | INTRO | MOTION | ACTIONS | HEADSHOT | RETURN | IV | BACKGROUND;
    static final int ALL = 0x7FFFFFF;

    static int flags(Context c) { return flags(c, AutoBerrySettings.visual(c)); }

    static int flags(Context c, boolean search) {
        int flags = AutoBerrySettings.flags(c, savedFlags(c), search);
        // Raid and Max features require Pro access.
        if (!ProAccess.allowed(c)) flags &= ~(RAID_FLAGS | MAX_FLAGS);
        SharedPreferences p = FeedStore.prefs(c);
        if (p.getBoolean("assist_iv_compact", false)) {
            flags &= ~DETAILED_IV;
        } else {
            flags |= DETAILED_IV;
        }
        return flags;
    }

    static int savedFlags(Context c) {
        return FeedStore.prefs(c).getInt("assist_flags", DEFAULTS) & ALL;
    }
    static boolean on(Context c, int flag) { return (savedFlags(c) & flag) != 0; }
    static boolean set(Context c, int flag, boolean enabled) {
        if (enabled && (flag & (RAID_FLAGS | MAX_FLAGS)) != 0 && !ProAccess.require(c)) return false;
        int flags = savedFlags(c);
        FeedStore.prefs(c).edit().putInt("assist_flags", enabled ? flags | flag : flags & ~flag).apply();
        return true;
    }
    static int grade(Context c) {
        return Math.max(0,
                Math.min(3,
                FeedStore.prefs(c).getInt("assist_grade", 2)));
    }
    static String berries(Context c) {
        String value = FeedStore.prefs(c).getString("assist_berries", "1");
        return CaptureLoadout.validOrder(value, 5) ? value : "";
    }

    static String wire(Context c, boolean simple) {
        return wire(c, simple, !AutoBerrySettings.visual(c));
    }

    static String wire(Context c, boolean simple, boolean raid) {
        String berries = berries(c);
        int flags = 0;
        if (simple) {
            flags = flags(c, ShinySearch.active() || !raid);
        }
        if (ShinySearch.active()) flags &= ~(RAID_FLAGS | MAX_FLAGS);
        if (!CaptureBridge.raidReady()) flags &= ~(RAID | RAID_BERRY | RAID_PASS
                | RAID_FAST | RAID_ATTACK | RAID_DODGE);
        if (!CaptureBridge.maxReady()) flags &= ~(MAX_ATTACK | MAX_FAST
                | MAX_NO_CHARGE | MAX_CAPTURE | MAX_BERRY);
        if (CaptureBridge.protectionBlocked()) flags &= ~(RAID | MAX_CAPTURE);
        return flags + " " + grade(c) + " " + (berries.isEmpty() ? "0" : berries);
    }
}
