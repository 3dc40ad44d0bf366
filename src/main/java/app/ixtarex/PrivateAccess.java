/*
 * Keeps a private-access certificate, obtained by redeeming a code or by refreshing from the
 * server. accept verifies each token and converts its expiry into a deadline on the monotonic
 * clock. allowed requires Pro access, a nonempty certificate and an unexpired deadline. Network
 * calls run on their own threads. redeem reports back on the main thread, and refresh runs at most
 * once per minute, only after a code has been redeemed once.
 */
package app.ixtarex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.Consumer;

import org.json.JSONObject;

final class PrivateAccess {
    private static volatile String certificate = "";
    private static volatile long deadline;
    private static volatile long next;
    private static volatile boolean busy;
    private static Context appContext;

    static synchronized void init(Context context) {
        // Only the first call stores the context and triggers a refresh attempt; later calls
        // return at once.
        if (appContext != null) return;
        appContext = context.getApplicationContext();
        maybeRefresh(context);
    }

    static boolean allowed(Context context) {
        init(context);
        return ProAccess.allowed(context)
                && deadline > SystemClock.elapsedRealtime() && !certificate.isEmpty();
    }

    static String certificate(Context context) {
        return allowed(context) ? certificate : "";
    }

    private static boolean accept(JSONObject response) {
        String token = response.optString("certificate");
        long now = System.currentTimeMillis() / 1000;
        // When the native library is not ready, exp is 0, so every token is rejected and the
        // cached certificate is cleared.
        long exp = NativeLicense.READY
                ? NativeLicense.verifyPrivate(token, ApiClient.cachedInstall(appContext), now)
                : 0;
        if (exp <= now) {
            clear();
            return false;
        }
        certificate = token;
        // Example: a token expiring 3600 s after now gives a deadline 3,600,000 ms past the
        // current elapsedRealtime, so later wall-clock changes do not move it.
        deadline = SystemClock.elapsedRealtime() + (exp - now) * 1000;
        return true;
    }

    static void clear() {
        certificate = "";
        deadline = 0;
    }

    static void redeem(Context context, String code, Consumer<String> done) {
        init(context);
        new Thread(() -> {
            String error = "No se pudo comprobar el código. Revisa la conexión";
            try {
                if (!accept(ApiClient.signed(appContext, "POST", "/v1/private/redeem",
                        new JSONObject().put("code", code)))) {
                    // A rejected certificate lands in the generic catch and keeps the
                    // connection-error message.
                    throw new Exception();
                }
                FeedStore.prefs(appContext).edit().putBoolean("private_access_known", true).apply();
                error = null;
            } catch (ApiClient.ApiException failure) {
                // The messages are Spanish source strings; PrivateEntry passes them through
                // UiStrings.t.
                error = failure.code.equals("pro_required") ? "Se requiere Pro activo"
                        : failure.code.equals("private_code_full")
                        ? "El código ya alcanzó su límite de activaciones"
                        : failure.status == 429 ? "Demasiados intentos. Inténtalo más tarde"
                        : "Código no disponible";
            } catch (Exception ignored) {
            }
            String result = error;
            // The result is delivered on the main thread; null means success.
            new Handler(Looper.getMainLooper()).post(() -> done.accept(result));
        }, "IxtarexPrivateRedeem").start();
    }

    static synchronized void maybeRefresh(Context context) {
        if (appContext == null) appContext = context.getApplicationContext();
        long now = SystemClock.elapsedRealtime();
        // busy stops overlapping refreshes, and next spaces attempts 60 s apart even when one
        // fails.
        if (busy || now < next
                || !FeedStore.prefs(appContext).getBoolean("private_access_known", false)) return;
        busy = true;
        next = now + 60_000;
        new Thread(() -> {
            try {
                accept(ApiClient.signed(appContext, "POST", "/v1/private/refresh", null));
            } catch (ApiClient.ApiException failure) {
                // Client rejections revoke access. A 429, a server error or a network failure
                // keeps the current certificate until its deadline.
                if (failure.status >= 400 && failure.status < 500 && failure.status != 429) clear();
            } catch (Exception ignored) {
            } finally {
                busy = false;
            }
        }, "IxtarexPrivateRefresh").start();
    }
}
