/*
 * load resolves the current game account, requires a linked POKEMOD identifier for it and checks
 * the binding before building the profile. require repeats the binding check against a
 * caller-supplied revision, and trainer turns a failed load into an empty name.
 */
package app.ixtarex;

import android.content.Context;

/**
 * Profile used by ShinyForMe: account, binding and attribute come
 * from one validated snapshot and a linked Pokemod identifier is mandatory.
 */
final class FeedProfile {
    final String trainer;
    final String attribute;
    final String account;

    private FeedProfile(String trainer, String attribute, String account) {
        this.trainer = trainer;
        this.attribute = attribute;
        this.account = account;
    }

    static FeedProfile load(Context context) {
        AccountSession.Snapshot account = GameAccount.require();
        String pokemod = AccountRegistry.identifier(context, account.key, FeedProviders.POKEMOD);
        // trainer relies on this exception type to return an empty string instead of failing.
        if (pokemod.isEmpty()) throw new IllegalArgumentException(UiStrings.t(
                "ShinyForMe en pausa: falta vincular Pokemod para ") + account.trainer + ".");
        AccountBinding.require(account.key, account.key, pokemod, true);
        return new FeedProfile(account.trainer, pokemod, account.key);
    }

    static void require(Context context, String revision) {
        FeedProfile profile = load(context);
        AccountBinding.require(profile.account, revision, profile.attribute, true);
    }

    static String trainer(Context context) {
        try {
            // Only IllegalArgumentException is caught; any other exception from the account or
            // binding calls propagates.
            return load(context).trainer;
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }
}
