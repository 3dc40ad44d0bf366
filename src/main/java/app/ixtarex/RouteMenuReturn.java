/*
 * Wraps a callback in a ResultReceiver that travels in an Intent under EXTRA. The receiving side
 * calls accepted, which sends code 1. The callback then runs on the main thread if its validity
 * check still passes.
 */
package app.ixtarex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.function.BooleanSupplier;

/** Carries a one-shot callback for the acceptance of a route menu. */
final class RouteMenuReturn {
    static final String EXTRA = "routeMenuReturn";

    static ResultReceiver receiver(Runnable accepted) {
        return receiver(accepted, () -> true);
    }

    static ResultReceiver receiver(Runnable accepted, BooleanSupplier valid) {
        return new ResultReceiver(new Handler(Looper.getMainLooper())) {
            // Set before the check, so later sends do nothing even when the first one failed
            // validation.
            private boolean used;

            @Override
            protected void onReceiveResult(int code, Bundle data) {
                if (code != 1 || used) return;
                used = true;
                // Runs the callback only if it still applies.
                if (valid.getAsBoolean()) accepted.run();
            }
        };
    }

    static ResultReceiver from(Intent intent) {
        return intent == null ? null : intent.getParcelableExtra(EXTRA);
    }

    static void accepted(Intent intent) {
        ResultReceiver result = from(intent);
        if (result != null) result.send(1, null);
    }
}
