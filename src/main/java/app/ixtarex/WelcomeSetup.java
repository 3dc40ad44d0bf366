/*
 * Runs a one-time first-launch bootstrap that decides whether the install is fresh and, if so,
 * seeds default location and map-control preferences and marks a welcome as pending. The Context
 * entry point probes preferences and private storage, then hands off to the synchronized overload,
 * which writes the marker whether or not the install is fresh, so later calls return early.
 * Separate flags track a pending welcome and, on builds whose version name contains "-preview.", a
 * pending preview notice; dismiss clears either one.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

final class WelcomeSetup {
    static final String INITIALIZED = "welcome_setup_v1";
    static final double LATITUDE = 19.4359d;
    static final double LONGITUDE = -99.1439d;
    static final String PENDING = "welcome_pending_v1";
    static final String PREVIEW = "welcome_preview_pending";

    static void initialize(Context context) {
        try {
            SharedPreferences prefs = FeedStore.prefs(context);
            if (prefs.contains(INITIALIZED)) return;
            // Empty preferences while the preference file exists means they could not be read.
            if (prefs.getAll().isEmpty() && hasPreferenceFile(context)) return;
            // Any existing database or file means earlier use, so the install is not treated as
            // fresh even when preferences are empty.
            boolean privateDataExists = context.getDatabasePath("cooldowns.db").exists()
                    || hasFiles(context.getFilesDir())
                    || hasFiles(context.getNoBackupFilesDir());
            initialize(prefs, privateDataExists);
        } catch (RuntimeException ignored) {
            Log.w("IxtarexWelcome", "BOOTSTRAP storage unavailable; initialization not confirmed");
        }
    }

    private static boolean hasPreferenceFile(Context context) {
        File dataDir = context.getDataDir();
        // A data directory that cannot be listed counts as having the file, so setup is skipped
        // rather than writing over preferences that could not be read.
        if (dataDir == null || dataDir.list() == null) return true;
        File prefs = new File(dataDir, "shared_prefs");
        if (!prefs.exists()) return false;
        String[] names = prefs.list();
        if (names == null) return true;
        for (String name : names) {
            if (name.equals("ixtarex.xml") || name.equals("ixtarex.xml.bak")) return true;
        }
        return false;
    }

    private static boolean hasFiles(File dir) {
        String[] names = dir == null ? null : dir.list();
        // A null listing (missing or unreadable directory) counts as non-empty, which leans toward
        // not fresh.
        return names == null || names.length > 0;
    }

    /**
     * Synchronized so two callers cannot both see the marker absent and both write it. Returns
     * true only for a fresh install whose commit succeeded.
     */
    static synchronized boolean initialize(SharedPreferences prefs, boolean privateDataExists) {
        try {
            if (prefs.contains(INITIALIZED)) return false;
            // With no preferences and no private data, fresh is true. A single leftover key makes
            // it false, and PENDING is stored as false.
            boolean fresh = prefs.getAll().isEmpty() && !privateDataExists;
            SharedPreferences.Editor editor = prefs.edit()
                    .putBoolean(INITIALIZED, true)
                    .putBoolean(PENDING, fresh);
            if (fresh) {
                // Fresh installs start at a default location with the map controls enabled.
                editor.putBoolean("gps_last_known", true)
                        .putString("gps_last_lat", Double.toString(LATITUDE))
                        .putString("gps_last_lon", Double.toString(LONGITUDE))
                        .putString("latitude", Double.toString(LATITUDE))
                        .putString("longitude", Double.toString(LONGITUDE))
                        .putBoolean("gps_joystick_visible", true)
                        .putBoolean("map_tap_walk", true)
                        .putBoolean("map_double_fly", true);
            }
            // commit writes synchronously, so saved reports whether the write succeeded.
            boolean saved = editor.commit();
            Log.i("IxtarexWelcome", "BOOTSTRAP fresh=" + fresh + " saved=" + saved);
            return fresh && saved;
        } catch (RuntimeException ignored) {
            Log.w("IxtarexWelcome", "BOOTSTRAP storage unavailable; initialization not confirmed");
            return false;
        }
    }

    static boolean pending(Context context) {
        return FeedStore.prefs(context).getBoolean(PENDING, false);
    }

    static boolean previewBuild(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName throws here and is caught below as false.
            return version.contains("-preview.");
        } catch (Exception ignored) { return false; }
    }

    static void requestPreview(Context context) {
        if (previewBuild(context)) {
            FeedStore.prefs(context).edit().putBoolean(PREVIEW, true).apply();
        }
    }

    static boolean previewPending(Context context) {
        // A set flag is ignored on non-preview builds.
        return previewBuild(context) && FeedStore.prefs(context).getBoolean(PREVIEW, false);
    }

    static void dismiss(Context context, boolean preview) {
        // Passing true clears only the preview flag; passing false clears only the welcome flag.
        FeedStore.prefs(context).edit()
                .putBoolean(preview ? PREVIEW : PENDING, false).apply();
    }
}
