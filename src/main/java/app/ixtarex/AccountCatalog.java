/*
 * Reads and edits the "accounts" object of the registry document that AccountRegistry keeps. list
 * turns it into entries (key, trainer, alias, login method), the selected key first and then the
 * most recently seen; accounts removed from the manager are marked "hidden" and left out unless
 * selected. alias and visible change one entry in the document; AccountRegistry writes it back.
 */
package app.ixtarex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class AccountCatalog {
    static final class Entry {
        final String key;
        final String trainer;
        final String alias;
        /** "google", "ptc" or "" when no method is known. */
        final String loginMethod;
        private final long lastSeen;

        private Entry(String key, JSONObject entry) {
            this.key = key;
            trainer = entry.optString("trainer");
            alias = entry.optString("alias");
            String method = LoginMethodPolicy.canonical(entry.optString("login_method"));
            loginMethod = method.isEmpty()
                    ? LoginMethodPolicy.canonical(entry.optString("game_identity_provider")) : method;
            lastSeen = entry.optLong("last_seen");
        }

        /** The alias when one is set, otherwise the trainer name. */
        String title() {
            return alias.isEmpty() ? trainer : alias;
        }
    }

    static List<Entry> list(JSONObject registry, String selectedKey) throws JSONException {
        JSONObject accounts = registry.getJSONObject("accounts");
        List<Entry> entries = new ArrayList<>();
        for (Iterator<String> keys = accounts.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = accounts.getJSONObject(key);
            if (entry.optBoolean("hidden") && !key.equals(selectedKey)) continue;
            entries.add(new Entry(key, entry));
        }
        entries.sort((a, b) -> a.key.equals(selectedKey) ? -1 : b.key.equals(selectedKey) ? 1
                : Long.compare(b.lastSeen, a.lastSeen));
        return entries;
    }

    static void alias(JSONObject registry, String key, String alias) throws JSONException {
        String value = alias.trim();
        // The manager's field allows 40 characters; longer text is cut to that.
        if (value.length() > 40) value = value.substring(0, 40);
        entry(registry, key).put("alias", value);
    }

    static void visible(JSONObject registry, String key, boolean visible) throws JSONException {
        entry(registry, key).put("hidden", !visible);
    }

    private static JSONObject entry(JSONObject registry, String key) throws JSONException {
        JSONObject entry = registry.getJSONObject("accounts").optJSONObject(key);
        if (entry == null) throw new IllegalArgumentException("Unknown account");
        return entry;
    }
}
