/*
 * Keeps a per-account registry as one encrypted JSON document whose "accounts" object maps account
 * keys to entries holding the trainer name, provider links and login method. Each mutating method
 * reads the whole document, changes one entry and writes all of it back. These methods are
 * synchronized on the class, so read-modify-write sequences in this process do not interleave.
 * Session snapshots are checked through GameAccount before writing, so changes made for an account
 * that has since switched are refused or dropped. migrate also moves older single-profile links
 * into the entry of the first matching account and records that owner, so each move happens once.
 */
package app.ixtarex;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

final class AccountRegistry {
    /**
     * read looks for this name in the no-backup files directory.
     */
    private static final String FILE = "game-accounts.bin";

    private static JSONObject read(Context context) throws Exception {
        if (!new File(context.getNoBackupFilesDir(), FILE).isFile()) {
            // With no stored file, an empty skeleton is returned so callers can always call
            // getJSONObject("accounts").
            return new JSONObject().put("accounts", new JSONObject());
        }
        return PgsharpAccess.readEncrypted(context, FILE);
    }

    static synchronized JSONObject profile(Context context, String key) throws Exception {
        JSONObject account = read(context).getJSONObject("accounts").optJSONObject(key);
        // An unknown key gives an empty object instead of null, so callers can use opt* accessors
        // directly.
        return account == null ? new JSONObject() : account;
    }

    static synchronized List<AccountCatalog.Entry> list(Context context, String selectedKey) throws Exception {
        return AccountCatalog.list(read(context), selectedKey);
    }

    static synchronized void alias(Context context, String key, String alias) throws Exception {
        JSONObject registry = read(context);
        // AccountCatalog changes the in-memory document, and the whole registry is then written
        // back.
        AccountCatalog.alias(registry, key, alias);
        PgsharpAccess.writeEncrypted(context, FILE, registry);
    }

    static synchronized void visible(Context context, String key, boolean visible) throws Exception {
        JSONObject registry = read(context);
        AccountCatalog.visible(registry, key, visible);
        PgsharpAccess.writeEncrypted(context, FILE, registry);
    }

    static synchronized void migrate(Context context, AccountSession.Snapshot account) throws Exception {
        // An empty key means no account is known, so nothing is recorded.
        if (account.key.isEmpty()) return;
        JSONObject registry = read(context);
        JSONObject accounts = registry.getJSONObject("accounts");
        JSONObject entry = accounts.optJSONObject(account.key);
        if (entry == null) entry = new JSONObject();
        entry.put("trainer", account.trainer).put("last_seen", System.currentTimeMillis());

        boolean movePokemod = false;
        boolean movePgsharp = false;
        File legacy = new File(context.getFilesDir(), "feed-profile.json");
        // The older profile file is read only when it is at most 4096 bytes and no owner has been
        // recorded yet, so only one account can ever take it over.
        if (legacy.isFile() && legacy.length() <= 4096
                && registry.optString("legacy_pokemod_owner").isEmpty()) {
            try (InputStream input = new FileInputStream(legacy)) {
                JSONObject old = new JSONObject(FeedCodec.readLimited(input));
                String trainer = old.optString("trainer");
                String id = old.optString("client_attr");
                // The profile is moved only when its trainer matches case-insensitively and it was
                // authorized for the expected endpoint string.
                if (account.trainer.equalsIgnoreCase(trainer)
                        && "https://meal.pokemod.dev/api/v1/pokemon/by_distance_filter"
                        .equals(old.optString("authorized_endpoint"))) {
                    // If this throws, migrate stops before anything is written, so no older data
                    // is moved or deleted.
                    AccountBinding.require(trainer, trainer, id, old.optBoolean("authorized"));
                    entry.put("pokemod", new JSONObject()
                            .put("id", id).put("source", "previously_linked_profile")
                            .put("linked_at", System.currentTimeMillis()));
                    registry.put("legacy_pokemod_owner", account.key);
                    movePokemod = true;
                }
            }
        }

        JSONObject pgsharp = PgsharpAccess.linked(context) ? PgsharpAccess.load(context) : null;
        // The second older source is moved only if it has a player id, no owner is recorded yet
        // and its trainer matches the session.
        if (pgsharp != null && !pgsharp.optString("player_id").isEmpty()
                && registry.optString("legacy_pgsharp_owner").isEmpty()
                && account.trainer.equalsIgnoreCase(pgsharp.optString("trainer"))) {
            entry.put("pgsharp", new JSONObject()
                    .put("id", pgsharp.getString("player_id"))
                    .put("source", pgsharp.optString("identity_source", "previously_linked_profile"))
                    .put("linked_at", pgsharp.optLong("identity_prediction_checked_at",
                            pgsharp.optLong("linked_at"))));
            registry.put("legacy_pgsharp_owner", account.key);
            movePgsharp = true;
        }
        accounts.put(account.key, entry);
        // The registry is written before the old sources are cleared. If the write fails, the
        // older data still exists.
        PgsharpAccess.writeEncrypted(context, FILE, registry);
        if (movePokemod) legacy.delete();
        if (movePgsharp) {
            // The moved identity fields are stripped from the old profile, including playerId in
            // its envelope, so the identity now lives only in the registry.
            pgsharp.remove("trainer");
            pgsharp.remove("player_id");
            pgsharp.remove("identity_source");
            pgsharp.remove("identity_prediction_checked_at");
            JSONObject envelope = pgsharp.optJSONObject("envelope");
            if (envelope != null) envelope.remove("playerId");
            PgsharpAccess.save(context, pgsharp);
        }
    }

    static synchronized void bind(Context context, AccountSession.Snapshot account,
                                  String provider, String id, String source) throws Exception {
        // A stale snapshot is refused with a message to the user, and nothing is written.
        if (!GameAccount.accepts(account)) {
            throw new IOException(UiStrings.t("La cuenta cambió durante la vinculación. Vuelve a intentarlo."));
        }
        JSONObject registry = read(context);
        JSONObject accounts = registry.getJSONObject("accounts");
        JSONObject entry = accounts.optJSONObject(account.key);
        if (entry == null) entry = new JSONObject();
        // Linking a provider replaces any earlier link for that provider and refreshes the stored
        // trainer name.
        entry.put("trainer", account.trainer).put(provider, new JSONObject()
                .put("id", id).put("source", source).put("linked_at", System.currentTimeMillis()));
        accounts.put(account.key, entry);
        PgsharpAccess.writeEncrypted(context, FILE, registry);
        GameAccount.bindingChanged(account);
    }

    static synchronized void bindStored(Context context, String key, String expectedTrainer,
                                        String provider, String id, String source) throws Exception {
        JSONObject registry = read(context);
        JSONObject accounts = registry.getJSONObject("accounts");
        JSONObject entry = accounts.optJSONObject(key);
        // Binds a stored account that may not be active, but only if its recorded trainer matches
        // case-insensitively.
        if (entry == null || !expectedTrainer.equalsIgnoreCase(entry.optString("trainer"))) {
            throw new IOException(UiStrings.t("La cuenta guardada no coincide."));
        }
        entry.put(provider, new JSONObject().put("id", id)
                .put("source", source).put("linked_at", System.currentTimeMillis()));
        accounts.put(key, entry);
        PgsharpAccess.writeEncrypted(context, FILE, registry);
    }

    static String identifier(Context context, String accountKey, String provider) {
        try {
            JSONObject link = profile(context, accountKey).optJSONObject(provider);
            return link == null ? "" : link.optString("id");
        } catch (Exception ignored) {
            // A missing link and a read failure both give an empty string.
            return "";
        }
    }

    static String loginMethod(Context context, String key) {
        try {
            JSONObject entry = profile(context, key);
            String value = LoginMethodPolicy.canonical(entry.optString("login_method"));
            // When login_method is empty or not canonical, the canonical game_identity_provider is
            // used instead.
            return value.isEmpty() ? LoginMethodPolicy.canonical(entry.optString("game_identity_provider")) : value;
        } catch (Exception ignored) {
            return "";
        }
    }

    static synchronized void loginMethod(Context context, String key, String provider, String source) throws Exception {
        String canonical = LoginMethodPolicy.canonical(provider);
        if (canonical.isEmpty()) throw new IllegalArgumentException("Unknown login method");
        JSONObject registry = read(context);
        JSONObject entry = registry.getJSONObject("accounts").optJSONObject(key);
        if (entry == null) throw new IllegalArgumentException("Unknown account");
        // Nothing is written when both the method and its source are unchanged.
        if (canonical.equals(entry.optString("login_method")) && source.equals(entry.optString("login_method_source"))) {
            return;
        }
        entry.put("login_method", canonical).put("login_method_source", source);
        PgsharpAccess.writeEncrypted(context, FILE, registry);
    }

    static synchronized void observeLoginMethod(Context context, AccountSession.Snapshot account,
                                                String provider, int status) throws Exception {
        JSONObject current = profile(context, account.key);
        // The policy decides from the stored method, its source and the status whether an observed
        // provider may replace the stored value.
        if (!LoginMethodPolicy.mayObserve(current.optString("login_method"),
                current.optString("login_method_source"), status)) return;
        String canonical = LoginMethodPolicy.canonical(provider);
        if (!canonical.isEmpty() && GameAccount.accepts(account)) {
            // The monitor is reentrant, so this nested synchronized call on the same class lock
            // does not block.
            loginMethod(context, account.key, canonical, "authenticated_game");
        }
    }

    /**
     * Returns 0 when nothing was written (stale session, invalid observation or no change), 1
     * after a write, 2 when another account conflicts and 3 when there is neither a completed raid
     * nor an earlier link.
     */
    static synchronized int bindAutomatic(
            Context context, AccountSession.Snapshot account, String encodedId,
            String gameSubject, String provider) throws Exception {
        if (!GameAccount.accepts(account) || !IdentityObservation.valid(encodedId, gameSubject, provider)) {
            return 0;
        }
        JSONObject registry = read(context);
        JSONObject accounts = registry.getJSONObject("accounts");
        // The game subject is stored only in hashed form.
        String subject = GameAccount.hash(gameSubject);
        JSONObject entry = accounts.optJSONObject(account.key);
        if (entry == null) entry = new JSONObject();
        boolean ownRaid = IdentityBindingPolicy.completedRaid(provider, account.key, subject);
        if (!ownRaid && !IdentityBindingPolicy.previouslyLinked(entry, encodedId)) {
            return 3;
        }
        if (IdentityBindingPolicy.conflicts(accounts, account.key, encodedId, subject)) {
            return 2;
        }
        boolean changed = false;
        if (ownRaid) {
            // A completed raid fills each provider id only where it is missing, and never
            // overwrites an existing id.
            for (String field : new String[]{"pokemod", "pgsharp"}) {
                JSONObject current = entry.optJSONObject(field);
                if (current == null || current.optString("id").isEmpty()) {
                    entry.put(field, new JSONObject().put("id", encodedId)
                            .put("source", "completed_raid_own_participant")
                            .put("linked_at", System.currentTimeMillis()));
                    changed = true;
                }
            }
        }
        if (!subject.equals(entry.optString("game_identity_subject"))
                || !provider.equals(entry.optString("game_identity_provider"))) {
            entry.put("game_identity_subject", subject)
                    .put("game_identity_provider", provider);
            changed = true;
        }
        // The session is checked once more just before writing, so a switch during the checks
        // above still aborts.
        if (!changed || !GameAccount.accepts(account)) return 0;
        entry.put("trainer", account.trainer);
        accounts.put(account.key, entry);
        PgsharpAccess.writeEncrypted(context, FILE, registry);
        return 1;
    }

}
