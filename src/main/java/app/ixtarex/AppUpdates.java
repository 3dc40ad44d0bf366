/*
 * Looks for a newer app release and hands it to UpdateActivity. The release server answers
 * GET https://releases.example/latest.json with the keys UpdateDownloads.json writes
 * ({"available": true, "version_code", "version_name", "url", "sha256", "size", "notes",
 * "notes_i18n"} or {"available": false}); parse turns it into a ReleaseOffer, or null when
 * nothing is newer than the installed version. The fetch runs on its own thread, one at a time.
 * A manual check reports "up to date" and failures with a toast; automatic checks, started by
 * the overlay's tick or when the home screen resumes, run at most every 6 hours and stay quiet
 * unless the answer is malformed. An offer found while no home screen is showing waits for the
 * next resume.
 */
package app.ixtarex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdates {
    private static final String OFFER = "https://releases.example/latest.json";
    private static final long INTERVAL = 6L * 3_600_000L;
    private static final AtomicBoolean checking = new AtomicBoolean();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static volatile long nextCheck;
    // Main thread only: the resumed home screen, and an offer waiting for it.
    private static Activity shown;
    private static ReleaseOffer waiting;

    static long version(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException missing) {
            // The app's own package is always installed.
            throw new IllegalStateException(missing);
        }
    }

    /**
     * Returns null for {"available": false} or a version not newer than the installed one; a
     * missing key or a value ReleaseOffer rejects throws.
     */
    static ReleaseOffer parse(Context context, JSONObject item) throws JSONException {
        if (!item.getBoolean("available")) return null;
        long installed = version(context);
        if (item.getLong("version_code") <= installed) return null;
        Map<String, String> notes = new HashMap<>();
        JSONObject localized = item.optJSONObject("notes_i18n");
        if (localized != null) {
            for (String key : new String[] {"es", "en", "pt", "fr"})
                if (localized.has(key)) notes.put(key, localized.optString(key));
        }
        return new ReleaseOffer((int) installed, item.getInt("version_code"),
                item.getString("version_name"), item.getString("url"), item.getString("sha256"),
                item.getLong("size"), item.optString("notes"), notes);
    }

    static void resume(Activity activity) {
        shown = activity;
        ReleaseOffer offer = waiting;
        waiting = null;
        if (offer != null && !UpdateDownloads.pending(activity)) UpdateActivity.open(activity, offer);
        else poll(activity);
    }

    static void pause(Activity activity) {
        if (shown == activity) shown = null;
    }

    /**
     * Called every second by the overlay; only compares a clock value until a check is due.
     */
    static void poll(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (now < nextCheck) return;
        // A pending download also waits a full interval before the next look.
        nextCheck = now + INTERVAL;
        if (!UpdateDownloads.pending(context)) fetch(context.getApplicationContext(), false);
    }

    /**
     * With a download already pending, a manual check shows its progress instead of asking again.
     */
    static void check(Activity activity, boolean manual) {
        if (UpdateDownloads.pending(activity)) {
            if (manual) activity.startActivity(new Intent(activity, UpdateActivity.class));
            return;
        }
        fetch(activity.getApplicationContext(), manual);
    }

    private static void fetch(Context context, boolean manual) {
        if (!checking.compareAndSet(false, true)) return;
        nextCheck = SystemClock.elapsedRealtime() + INTERVAL;
        new Thread(() -> {
            ReleaseOffer offer = null;
            String message = null;
            try {
                offer = parse(context, new JSONObject(download()));
                if (offer == null && manual) message = "Ixtarex está actualizado.";
            } catch (JSONException | IllegalArgumentException malformed) {
                message = "La información de la actualización no es válida.";
            } catch (Exception error) {
                Log.w("IxtarexUpdate", "check_failed reason=" + error.getClass().getSimpleName());
                if (manual) message = "No se pudo buscar actualizaciones. Revisa la conexión.";
            } finally {
                checking.set(false);
            }
            ReleaseOffer found = offer;
            String report = message;
            main.post(() -> {
                if (report != null) Toast.makeText(context, UiStrings.t(report), Toast.LENGTH_LONG).show();
                if (found == null) return;
                Activity target = shown;
                if (target != null && !target.isFinishing()) UpdateActivity.open(target, found);
                else waiting = found;
            });
        }, "IxtarexAppUpdate").start();
    }

    private static String download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(OFFER).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (output.size() + read > 65536) throw new IOException("size");
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
