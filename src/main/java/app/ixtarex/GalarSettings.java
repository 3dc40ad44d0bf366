package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

final class GalarSettings {
    static final class Choice {
        final AccountSession.Snapshot account = GameAccount.snapshot();
        final boolean master;
        final boolean hundo;
        final boolean pinia;
        final int threshold;
        final long revision;

        Choice(Context context) {
            String prefix = key(account);
            SharedPreferences preferences = FeedStore.prefs(context);
            master = !account.key.isEmpty() && preferences.getBoolean(prefix + "master", false);
            hundo = preferences.getBoolean(prefix + "hundo", false);
            pinia = preferences.getBoolean(prefix + "pinia", false);
            threshold = Math.max(90, Math.min(99, preferences.getInt(prefix + "threshold", 90)));
            revision = preferences.getLong(prefix + "revision", 1L);
        }

        boolean same(Choice other) {
            return account.key.equals(other.account.key) && master == other.master
                    && hundo == other.hundo && pinia == other.pinia
                    && threshold == other.threshold && revision == other.revision;
        }
    }

    static String key(AccountSession.Snapshot account) {
        return "galar_assist_v1:" + account.key + ":";
    }

    static Choice read(Context context) {
        return new Choice(context);
    }

    static boolean save(Context context, Choice expected, boolean master, boolean hundo,
                        int min, boolean pinia, boolean confirmedMaster) {
        if (expected == null || !GameAccount.accepts(expected.account)
                || !expected.same(read(context)) || min < 90 || min > 99) {
            return false;
        }
        boolean masterChanged = master && (!expected.master || expected.hundo != hundo
                || expected.threshold != min);
        if (master && !ProAccess.allowed(context)
                || masterChanged && !confirmedMaster) {
            return false;
        }
        String prefix = key(expected.account);
        return FeedStore.prefs(context).edit()
                .putBoolean(prefix + "master", master)
                .putBoolean(prefix + "hundo", hundo)
                .putInt(prefix + "threshold", min)
                .putBoolean(prefix + "pinia", pinia)
                .putLong(prefix + "revision", expected.revision + 1L).commit();
    }

    static String wire(Context context, String ownerKey, boolean alertEnabled) {
        Choice choice = read(context);
        boolean owned;
        try {
            owned = alertEnabled && ownerKey != null && !ownerKey.equals("-")
                    && GameAccount.accepts(choice.account)
                    && choice.account.key.equals(GameAccount.accountKey(ownerKey));
        } catch (IOException e) {
            owned = false;
        }
        return (owned ? ownerKey : "-") + " " + (owned && choice.master ? 1 : 0) + " "
                + (choice.hundo ? 1 : 0) + " " + choice.threshold + " "
                + (choice.pinia ? 1 : 0) + " " + choice.revision + " "
                + (owned ? GalarAlerts.readyId(choice.account) : "0");
    }
}
