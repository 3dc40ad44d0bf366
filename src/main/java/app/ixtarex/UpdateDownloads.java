/*
 * Drives one pending app-update download from enqueue, through verification, to install hand-off.
 * The single Job, keyed by a random 32-hex-digit token, is stored as JSON in private preferences
 * and is the shared source of truth. Every step reloads it and goes on only while the stored token
 * still matches (current), so a cancel or a newer job quietly invalidates work in flight. begin
 * hands the file to the system DownloadManager, refresh/inspect poll it, copy it into private
 * storage checking size and SHA-256, and check package identity. prepareInstall re-checks the file
 * and returns a content URI that sharedFile maps back to it. Blocking work runs on one background
 * thread in submission order.
 */
package app.ixtarex;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class UpdateDownloads {
    /**
     * Immutable snapshot read by the UI; phase is one of empty, download, waiting, verify, ready
     * or error, and bytes is progress, or the full size once verified.
     */
    static final class State {
        final ReleaseOffer offer;
        final String phase;
        final String message;
        final long bytes;

        State(ReleaseOffer offer, String phase, String message, long bytes) {
            this.offer = offer;
            this.phase = phase;
            this.message = message;
            this.bytes = bytes;
        }
    }

    /**
     * Callback for prepareInstall; each call ends in one post to the main thread that invokes one
     * of these.
     */
    interface InstallReady {
        void ready(Uri uri);
        void failed();
    }

    /**
     * Persisted record of the pending download. id is the DownloadManager id and stays 0 until
     * enqueue returns and is saved. verified is set only after the private copy passed the hash
     * and package checks. A non-empty error keeps inspect in the error phase until retry or
     * cancel.
     */
    private static final class Job {
        final ReleaseOffer offer;
        final String token;
        long id;
        boolean verified;
        String error = "";

        Job(ReleaseOffer offer, String token) {
            this.offer = offer;
            this.token = token;
        }
    }

    static final String MIME = "application/vnd.android.package-archive";
    /**
     * Used both as the notification id and as the PendingIntent request code, so a later notice
     * replaces the earlier one and cancel can clear it.
     */
    private static final int NOTICE = 10385;
    /**
     * Single thread, so begin, refresh, cancel cleanup and install preparation never overlap and
     * run in the order they were submitted; retry relies on that order.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "IxtarexDownload"));
    // Set while an inspection is queued or running, so refreshes do not pile up.
    private static final AtomicBoolean scanning = new AtomicBoolean();
    /**
     * Delivers InstallReady results on the UI thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Written from the worker and from cancel by display and read by state(); volatile so readers
     * see the latest snapshot without locking.
     */
    private static volatile State state = new State(null, "empty", "Sin descarga pendiente.", 0);
    // Bumped on cancel so that downloads begun before it do not start afterwards.
    private static long generation;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("ixtarex_update_download", Context.MODE_PRIVATE);
    }

    /**
     * Writes the same keys that offer(JSONObject) reads, so a saved job round-trips. offer()
     * rebuilds the first constructor argument as 0, and "available" is written but never read
     * back.
     */
    static JSONObject json(ReleaseOffer offer) throws Exception {
        return new JSONObject().put("available", true)
            .put("version_code", offer.code).put("version_name", offer.name).put("url", offer.url)
            .put("sha256", offer.sha256).put("size", offer.size).put("notes", offer.notes)
            .put("notes_i18n", new JSONObject(offer.notesI18n));
    }

    /**
     * Only es, en, pt and fr are kept from notes_i18n. A missing version_code, version_name, url,
     * sha256 or size throws, and load turns that into no job.
     */
    static ReleaseOffer offer(JSONObject item) throws Exception {
        Map<String, String> notes = new HashMap<>();
        JSONObject localized = item.optJSONObject("notes_i18n");
        if (localized != null) {
            for (String key : new String[] {"es", "en", "pt", "fr"})
                if (localized.has(key)) notes.put(key, localized.optString(key));
        }
        return new ReleaseOffer(0, item.getInt("version_code"), item.getString("version_name"),
            item.getString("url"), item.getString("sha256"), item.getLong("size"),
            item.optString("notes"), notes);
    }

    /**
     * Falls back to the plain notes when the map has no entry for the current UI language.
     */
    static String notes(ReleaseOffer offer) {
        return offer.notesI18n.getOrDefault(UiStrings.language(), offer.notes);
    }

    /**
     * Returns null instead of throwing for a missing, unparsable or malformed record, so a corrupt
     * entry reads as no pending download. A token that is not exactly 32 lowercase hex digits also
     * gives null, and that token is later used in file paths and the content URI.
     */
    private static synchronized Job load(Context c) {
        try {
            String raw = prefs(c).getString("job", "");
            if (raw.isEmpty()) return null;
            JSONObject item = new JSONObject(raw);
            String token = item.getString("token");
            if (!token.matches("[0-9a-f]{32}")) return null;
            Job job = new Job(offer(item.getJSONObject("offer")), token);
            job.id = item.optLong("id", 0L);
            job.verified = item.optBoolean("verified");
            job.error = item.optString("error", "");
            return job;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * commit rather than apply, so the record is written before the caller continues; a failed
     * commit throws.
     */
    private static synchronized void save(Context c, Job job) throws Exception {
        JSONObject item = new JSONObject().put("offer", json(job.offer))
            .put("token", job.token).put("id", job.id).put("verified", job.verified)
            .put("error", job.error);
        if (!prefs(c).edit().putString("job", item.toString()).commit())
            throw new IOException("persist");
    }

    /**
     * Reloads from preferences on every call, so it sees a cancel or replacement made on any
     * thread. It holds the class lock, the same one cancel and begin use.
     */
    private static synchronized boolean current(Context c, Job job) {
        Job stored = load(c);
        return stored != null && stored.token.equals(job.token);
    }

    static boolean pending(Context c) { return load(c) != null; }
    static State state() { return state; }
    private static DownloadManager manager(Context c) {
        return c.getSystemService(DownloadManager.class);
    }
    /**
     * Private files under filesDir/updates named by token: .part while copying, .apk once
     * verified.
     */
    private static File privateFile(Context c, Job job, String suffix) {
        return new File(c.getFilesDir(), "updates/" + job.token + suffix);
    }

    /**
     * DownloadManager destination in app-specific external storage; null when that storage is
     * unavailable, which begin reports as a storage failure.
     */
    private static File externalFile(Context c, Job job) {
        File directory = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return directory == null ? null : new File(directory, "ixtarex-" + job.token + ".apk");
    }

    private static void display(Job job, String phase, String message, long bytes) {
        state = new State(job == null ? null : job.offer, phase, message, bytes);
    }

    /**
     * Best-effort cleanup of everything a job may own: the DownloadManager entry, any read grant
     * on its URI, and all three file locations. Returns at once on null.
     */
    private static void remove(Context c, Job job) {
        if (job == null) return;
        try { if (job.id > 0) manager(c).remove(job.id); } catch (Exception ignored) {}
        c.revokeUriPermission(uri(c, job), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        privateFile(c, job, ".part").delete();
        privateFile(c, job, ".apk").delete();
        File external = externalFile(c, job);
        if (external != null) external.delete();
    }

    /**
     * Under the lock it bumps generation, drops the stored job and resets the state. Any begin
     * that captured the old generation, and any worker step checking current, then stands down.
     * File and DownloadManager cleanup is queued on the worker, so it runs after tasks already
     * submitted.
     */
    static void cancel(Context context) {
        Context c = context.getApplicationContext();
        Job old;
        synchronized (UpdateDownloads.class) {
            generation++;
            old = load(c);
            prefs(c).edit().remove("job").commit();
            display(null, "empty", "Sin descarga pendiente.", 0);
        }
        c.getSystemService(NotificationManager.class).cancel(NOTICE);
        worker.execute(() -> remove(c, old));
    }

    /**
     * generation is captured on the calling thread. If another job already exists, the worker task
     * only refreshes it.
     */
    static void begin(Context context, ReleaseOffer offer) {
        Context c = context.getApplicationContext();
        final long started;
        synchronized (UpdateDownloads.class) { started = generation; }
        worker.execute(() -> {
            if (load(c) != null) {
                refresh(c);
                return;
            }
            // New token: a random UUID with its hyphens removed, 32 hex digits.
            Job job = new Job(offer, UUID.randomUUID().toString().replace("-", ""));
            try {
                // An offer not newer than the installed version fails at once.
                if (offer.code <= AppUpdates.version(c)) throw new IOException("version");
                synchronized (UpdateDownloads.class) {
                    // Checked again under the lock. For example, begin captures 4 and cancel
                    // raises generation to 5 before this runs, so the job is never saved.
                    if (started != generation || load(c) != null) return;
                    // Saved with id 0 before enqueue, so if the process dies before the id is
                    // stored, inspect can still find the download by destination and URL.
                    save(c, job);
                    display(job, "download", "Preparando descarga…", 0);
                }
                File destination = externalFile(c, job);
                if (destination == null) throw new IOException("storage");
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(offer.url))
                    .setTitle("Ixtarex " + offer.name)
                    .setDescription(UiStrings.t("Descargando actualización…"))
                    .setMimeType(MIME).setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(destination)).setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false);
                job.id = manager(c).enqueue(request);
                synchronized (UpdateDownloads.class) {
                    // If the job was cancelled or replaced while enqueue ran, the new download is
                    // removed instead of recorded.
                    if (current(c, job)) save(c, job); else { remove(c, job); return; }
                }
            } catch (Exception e) {
                // fail records the message only if this job is still the stored one; otherwise it
                // just cleans up.
                fail(c, job, "No se pudo iniciar la descarga. Comprueba la conexión y el espacio disponible.");
            }
            refresh(c);
        });
    }

    /**
     * cancel bumps generation before begin captures it, so the new attempt is not rejected. Both
     * queue their background work on the single worker, so the old job's files are removed before
     * the new begin task runs. The new job starts with an empty error.
     */
    static void retry(Context context) {
        Job job = load(context);
        if (job == null) return;
        cancel(context);
        begin(context, job.offer);
    }

    /**
     * Sets the message and clears verified on the stored job, so inspect keeps showing the error
     * until retry or cancel. Files and the DownloadManager entry are deleted outside the lock. A
     * stale job is only cleaned up.
     */
    private static void fail(Context c, Job failed, String message) {
        synchronized (UpdateDownloads.class) {
            if (!current(c, failed)) { remove(c, failed); return; }
            failed.error = message;
            failed.verified = false;
            try { save(c, failed); } catch (Exception ignored) {}
            display(failed, "error", message, 0);
        }
        privateFile(c, failed, ".part").delete();
        privateFile(c, failed, ".apk").delete();
        try { if (failed.id > 0) manager(c).remove(failed.id); } catch (Exception ignored) {}
    }

    static void refresh(Context context) {
        Context c = context.getApplicationContext();
        // compareAndSet folds concurrent calls into one queued inspect; the finally clears the
        // flag even when inspect throws.
        if (!scanning.compareAndSet(false, true)) return;
        worker.execute(() -> {
            try { inspect(c); } finally { scanning.set(false); }
        });
    }

    /**
     * Moves the job forward from its stored fields and the DownloadManager status. If the
     * installed version already reaches the offer, the job is cancelled. A stored error is shown
     * as error. A verified job is ready if its private APK has the offered length. Otherwise the
     * download is polled and, once successful, copied and verified. Any exception becomes a
     * persisted verification error through fail.
     */
    private static void inspect(Context c) {
        Job job = load(c);
        if (job == null) { display(null, "empty", "Sin descarga pendiente.", 0); return; }
        try {
            if (AppUpdates.version(c) >= job.offer.code) { cancel(c); return; }
            if (!job.error.isEmpty()) { display(job, "error", job.error, 0); return; }
            if (job.verified) {
                // A verified job whose private APK is gone or has a different length counts as
                // failed.
                if (privateFile(c, job, ".apk").length() != job.offer.size)
                    throw new IOException("missing");
                display(job, "ready", "Actualización lista para instalar", job.offer.size);
                return;
            }
            if (job.id <= 0) {
                // The enqueue id was not saved; find the download by its destination and source.
                Cursor rows = manager(c).query(new DownloadManager.Query());
                try {
                    String expected = Uri.fromFile(externalFile(c, job)).toString();
                    while (rows != null && rows.moveToNext()) {
                        if (expected.equals(rows.getString(rows.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_LOCAL_URI)))
                            && job.offer.url.equals(rows.getString(rows.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_URI)))) {
                            // A second matching row makes the match ambiguous, so the job fails
                            // instead of picking one.
                            if (job.id != 0) throw new IOException("duplicate");
                            job.id = rows.getLong(rows.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_ID));
                        }
                    }
                } finally {
                    if (rows != null) rows.close();
                }
                if (job.id <= 0) throw new IOException("missing");
                synchronized (UpdateDownloads.class) {
                    // Stops if the job was replaced while searching.
                    if (!current(c, job)) return;
                    save(c, job);
                }
            }
            Cursor cursor = manager(c).query(new DownloadManager.Query().setFilterById(job.id));
            try {
                if (cursor == null || !cursor.moveToFirst()) throw new IOException("missing");
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_STATUS));
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_REASON));
                long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // The row must still point at the offer's URL, and its progress must not exceed
                // the declared size.
                if (!job.offer.url.equals(cursor.getString(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_URI))) || downloaded > job.offer.size)
                    throw new IOException("metadata");
                if (status == DownloadManager.STATUS_FAILED) {
                    fail(c, job, reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
                        ? "No hay espacio suficiente. Libera espacio y vuelve a intentarlo."
                        : "La descarga se interrumpió. Puedes volver a intentarlo.");
                    return;
                }
                // Pending and running both show download, while paused shows waiting; negative
                // byte counts are clamped to 0.
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    display(job, status == DownloadManager.STATUS_PAUSED ? "waiting" : "download",
                        status == DownloadManager.STATUS_PAUSED
                            ? "Esperando conexión para continuar…" : "Descargando actualización…",
                        Math.max(0, downloaded));
                    return;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            display(job, "verify", "Comprobando actualización…", job.offer.size);
            File part = privateFile(c, job, ".part");
            File finalApk = privateFile(c, job, ".apk");
            File parent = part.getParentFile();
            // Creates filesDir/updates on first use.
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("storage");
            try (InputStream raw = new ParcelFileDescriptor.AutoCloseInputStream(
                    manager(c).openDownloadedFile(job.id));
                    FileOutputStream out = new FileOutputStream(part)) {
                // Hashes while copying; the supplier aborts mid-stream if the job is cancelled.
                // sync forces the bytes to disk before the rename below.
                UpdateFileVerifier.copy(raw, out, job.offer.size, job.offer.sha256,
                    () -> current(c, job));
                out.getFD().sync();
            }
            // Package name, version and signers must match before the file is accepted.
            verifyPackage(c, part, job.offer);
            synchronized (UpdateDownloads.class) {
                // A job cancelled during verification loses its partial copy.
                if (!current(c, job)) { part.delete(); return; }
                // The .apk name appears only for a fully verified file, which is what sharedFile
                // and the verified branch look for.
                if (!part.renameTo(finalApk)) throw new IOException("rename");
                job.verified = true;
                save(c, job);
                display(job, "ready", "Actualización lista para instalar", job.offer.size);
            }
            // The external copy is no longer needed. Removing the entry also discards the
            // downloaded file, and the saved id stays as it is.
            try { manager(c).remove(job.id); } catch (Exception ignored) {}
            notify(c, job, true);
        } catch (Exception e) {
            fail(c, job, "No se pudo verificar el APK. Descárgalo de nuevo antes de instalar.");
        }
    }

    /**
     * Reads signing data of both the installed app and the archive, using signing certificates
     * from P on and legacy signatures before. The comparison itself is left to
     * UpdateFileVerifier.identity.
     */
    static void verifyPackage(Context c, File file, ReleaseOffer offer) throws Exception {
        PackageManager packages = c.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packages.getPackageInfo(c.getPackageName(), flags);
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (archive == null) throw new IOException("invalid_apk");
        UpdateFileVerifier.identity(c.getPackageName(), code(installed), signatures(installed),
            archive.packageName, code(archive), archive.versionName, signatures(archive), offer);
    }

    /**
     * Long version code from P on; the int versionCode before.
     */
    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Turns signers into char strings for set comparison. Returns null when signing info is
     * absent, and sameSigners treats null, like a null entry, as a mismatch.
     */
    private static String[] signatures(PackageInfo info) {
        Signature[] values;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            values = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        else
            values = info.signatures;
        if (values == null) return null;
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = values[i] == null ? null : values[i].toCharsString();
        return result;
    }

    /**
     * The job is loaded on the caller's thread. The worker then re-hashes the stored .apk and
     * re-checks the package before posting the URI. current is tested again on the main thread, so
     * a cancel between the check and delivery yields failed(). Any failure marks the job as
     * errored.
     */
    static void prepareInstall(Context context, InstallReady ready) {
        Context c = context.getApplicationContext();
        Job job = load(c);
        worker.execute(() -> {
            try {
                if (job == null || !job.verified || !current(c, job)) throw new IOException("state");
                File file = privateFile(c, job, ".apk");
                // Re-hash the stored APK right before handing it to the installer.
                try (InputStream input = new FileInputStream(file)) {
                    // Output is discarded; only the size and hash check matter here.
                    UpdateFileVerifier.copy(input, new OutputStream() {
                        @Override
                        public void write(int b) {}
                        @Override
                        public void write(byte[] buffer, int offset, int length) {}
                    }, job.offer.size, job.offer.sha256, () -> current(c, job));
                }
                verifyPackage(c, file, job.offer);
                if (!current(c, job)) throw new IOException("cancelled");
                main.post(() -> {
                    if (current(c, job)) ready.ready(uri(c, job));
                    else ready.failed();
                });
            } catch (Exception e) {
                if (job != null) fail(c, job, "No se pudo verificar el APK. Descárgalo de nuevo antes de instalar.");
                main.post(ready::failed);
            }
        });
    }

    /**
     * Content URI under the package's .updates authority. sharedFile maps it back to the private
     * APK, and remove revokes read grants on it.
     */
    private static Uri uri(Context c, Job job) {
        return Uri.parse("content://" + c.getPackageName() + ".updates/" + job.token + ".apk");
    }

    /**
     * Resolves only the current verified job's exact URI, and only while the file has the offered
     * length; anything else is reported as not found.
     */
    static File sharedFile(Context c, Uri requested) throws FileNotFoundException {
        Job job = load(c);
        if (job == null || !job.verified || !uri(c, job).equals(requested))
            throw new FileNotFoundException();
        File file = privateFile(c, job, ".apk");
        if (!file.isFile() || file.length() != job.offer.size) throw new FileNotFoundException();
        return file;
    }

    /**
     * Acts only on broadcasts for the current job's download id. Clicking its system notification
     * opens UpdateActivity. A completion posts a notice only when the job is unverified, has no
     * error and the row reports success; verification itself is left to refresh.
     */
    static void completed(Context c, Intent intent) {
        Job job = load(c);
        if (job == null || job.id <= 0) return;
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            // A missing id array is treated as empty.
            for (long id : intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)
                    != null ? intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)
                    : new long[0])
                if (id == job.id) {
                    try {
                        c.startActivity(new Intent(c, UpdateActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    } catch (Exception ignored) {}
                    return;
                }
        } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == job.id
                && job.error.isEmpty() && !job.verified) {
            try {
                Cursor rows = manager(c).query(new DownloadManager.Query().setFilterById(job.id));
                try {
                    if (rows != null && rows.moveToFirst()
                            && rows.getInt(rows.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
                        notify(c, job, false);
                } finally { if (rows != null) rows.close(); }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Does nothing for a stale job or when notifications are disabled. Recreating the channel each
     * time is allowed for an existing id. A SecurityException from posting is ignored.
     */
    private static synchronized void notify(Context c, Job job, boolean ready) {
        if (!current(c, job)) return;
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        manager.createNotificationChannel(new NotificationChannel("ixtarex_update_downloads",
            UiStrings.t("Actualizaciones"), NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(c, UpdateActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(c, NOTICE, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            manager.notify(NOTICE, new Notification.Builder(c, "ixtarex_update_downloads")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Ixtarex " + job.offer.name)
                .setContentText(UiStrings.t(ready ? "Actualización lista para instalar"
                    : "Descarga completada · toca para comprobar e instalar"))
                .setContentIntent(pending).setOnlyAlertOnce(true).setAutoCancel(true).build());
        } catch (SecurityException ignored) {}
    }
}
