/*
 * Keeps the Pro licence certificate that the server issues for this installation's subscription.
 * refresh asks POST /v1/pro/refresh (answer {"certificate": "<token>"}) on its own thread, and
 * accept keeps a token only when NativeLicense.verify accepts it, turning its expiry into a
 * deadline on the monotonic clock. Without the native library nothing verifies, so access stays
 * off. allowed requires a certificate and an unexpired deadline; require also leads the user to
 * the subscription screen when access is missing. maybeRefresh runs at most every 10 minutes.
 */
package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

final class ProAccess {
    private static final long INTERVAL = 10L * 60_000L;
    private static volatile String certificate = "";
    private static volatile long deadline;
    private static volatile long next;
    private static volatile boolean busy;
    private static Context appContext;

    static synchronized void init(Context context) {
        // Only the first call stores the context and asks the server; later calls return at once.
        if (appContext != null) return;
        appContext = context.getApplicationContext();
        maybeRefresh(context);
    }

    static boolean allowed(Context context) {
        init(context);
        return deadline > SystemClock.elapsedRealtime() && !certificate.isEmpty();
    }

    /**
     * Without access the subscription screen opens instead of the job, and false is returned
     * with no toast of its own.
     */
    static boolean require(Context context) {
        if (allowed(context)) return true;
        open(context);
        return false;
    }

    static void open(Context context) {
        OverlayService.openSubscription(context);
    }

    static String certificate(Context context) {
        return allowed(context) ? certificate : "";
    }

    private static void accept(JSONObject response) {
        String token = response.optString("certificate");
        long now = System.currentTimeMillis() / 1000;
        // When the native library is not ready, exp is 0, so every token is rejected and the
        // cached certificate is cleared.
        long exp = NativeLicense.READY && !token.isEmpty()
                ? NativeLicense.verify(token, ApiClient.cachedInstall(appContext), now)
                : 0;
        if (exp <= now) {
            clear();
            return;
        }
        certificate = token;
        deadline = SystemClock.elapsedRealtime() + (exp - now) * 1000;
    }

    private static void clear() {
        certificate = "";
        deadline = 0;
    }

    /**
     * Called for every CONTROL on the bridge thread, so it only compares a clock value unless a
     * refresh is due.
     */
    static void maybeRefresh(Context context) {
        if (SystemClock.elapsedRealtime() < next || busy) return;
        refresh(context, null);
    }

    /**
     * Asks the server now unless a request is already running; done, when given, runs on the
     * main thread afterwards. Attempts are spaced by INTERVAL for maybeRefresh even when one
     * fails.
     */
    static synchronized void refresh(Context context, Runnable done) {
        if (appContext == null) appContext = context.getApplicationContext();
        if (busy) return;
        busy = true;
        next = SystemClock.elapsedRealtime() + INTERVAL;
        new Thread(() -> {
            try {
                accept(ApiClient.signed(appContext, "POST", "/v1/pro/refresh", null));
            } catch (ApiClient.ApiException failure) {
                // Client rejections (no subscription, unknown install) revoke access. A 429, a
                // server error or a network failure keeps the current certificate until its
                // deadline.
                if (failure.status >= 400 && failure.status < 500 && failure.status != 429) clear();
            } catch (Exception ignored) {
            } finally {
                busy = false;
            }
            if (done != null) new Handler(Looper.getMainLooper()).post(done);
        }, "IxtarexProRefresh").start();
    }
}
