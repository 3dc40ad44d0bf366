/*
 * Keeps the account registry in step with the account the game reports. Called on every CONTROL
 * of the channel thread and from the feed worker, so it does at most one pass per second. Once per
 * session it records the account (AccountRegistry.migrate, which also moves older single-profile
 * links), shows it again in the manager and hands older cooldown data to CooldownDb. An identity
 * the engine reports is submitted once it has stayed the same for 1.5 s (IdentityObservation);
 * the binding result then decides whether the reported login provider may be recorded.
 */
package app.ixtarex;

import android.content.Context;
import android.os.SystemClock;

final class AccountSync {
    private static final IdentityObservation observation = new IdentityObservation();
    private static long next;
    private static long migrated;

    static void maybe(Context context) {
        AccountSession.Snapshot account = GameAccount.snapshot();
        String[] identity = GameAccount.identity();
        long now = SystemClock.elapsedRealtime();
        synchronized (AccountSync.class) {
            if (now < next || account.key.isEmpty()) return;
            next = now + 1_000;
            try {
                if (migrated != account.generation) {
                    AccountRegistry.migrate(context, account);
                    AccountRegistry.visible(context, account.key, true);
                    CooldownDb.migrate(context, account);
                    migrated = account.generation;
                }
                if (!observation.ready(account, identity[0], identity[1], identity[2], now)) return;
            } catch (Exception e) {
                return;
            }
            try {
                int result = AccountRegistry.bindAutomatic(context, account,
                        identity[0], identity[1], identity[2]);
                AccountRegistry.observeLoginMethod(context, account, identity[2], result);
                if (result == 1) GameAccount.bindingChanged(account);
            } catch (Exception e) {
                observation.failed(account, identity[0], identity[1], identity[2], now);
            }
        }
    }
}
