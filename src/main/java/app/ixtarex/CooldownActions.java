/*
 * Persists a confirmed action by posting a main-looper task that opens a TravelState, records the
 * source and time, and always stops the store. Storage failures are logged without the source and
 * are not retried.
 */
package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Records confirmed actions on the main thread. */
final class CooldownActions {
    private static final Handler main = new Handler(Looper.getMainLooper());

    static void recordConfirmed(Context context, String source, long at) {
        // The store is started, written and stopped within one main-thread task.
        Context app = context.getApplicationContext();
        main.post(() -> {
            TravelState state = new TravelState(app);
            try {
                state.start();
                state.recordConfirmed(source, at);
            } catch (RuntimeException storageFailure) {
                Log.e("IxtarexCooldown", "Could not save confirmed action");
            } finally {
                state.stop();
            }
        });
    }
}
