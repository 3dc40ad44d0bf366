package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class EngineUpdates {
    private static final String BASE = "https://updates.example/engines/";
    private static final String KEY = EngineTrust.PUBLIC_KEY;
    private static final long INTERVAL = 6L * 3_600_000L;
    private static final AtomicBoolean checking = new AtomicBoolean();
    private static volatile long nextCheck;
    private static volatile long healthySince;
    private static volatile String status = "Motor incluido en la app";

    static String status() { return UiStrings.t(status); }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("engine_updates", Context.MODE_PRIVATE);
    }

    private static File folder(Context context) {
        return context.getDir("verified-engines", Context.MODE_PRIVATE);
    }

    static void check(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (now < nextCheck || !checking.compareAndSet(false, true)) return;
        nextCheck = now + INTERVAL;
        Context application = context.getApplicationContext();
        new Thread(() -> {
            try {
                byte[] manifestBytes = download(BASE + "stable.txt", 8192, true);
                if (manifestBytes == null) return;
                EngineManifest manifest = EngineManifest.verify(manifestBytes, KEY,
                        System.currentTimeMillis() / 1000L);
                SharedPreferences state = prefs(application);
                if (manifest.serial <= state.getLong("seen", 0)
                        || manifest.sha.equals(state.getString("blocked", ""))
                        || !compatible(application, manifest)) return;
                File uncertain = File.createTempFile("engine-", ".part", folder(application));
                try {
                    downloadEngine(manifest, uncertain);
                    if (!EngineManifest.hash(uncertain).equals(manifest.sha)) throw new IOException("hash");
                    synchronized (NativeCaptureInstaller.ENGINE_LOCK) {
                        File verified = new File(folder(application), manifest.sha + ".so");
                        Files.move(uncertain.toPath(), verified.toPath(),
                                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                        write(new File(folder(application), manifest.sha + ".txt"), manifestBytes);
                        state.edit().putString("pending", manifest.sha).putLong("seen", manifest.serial).commit();
                        status = "Mejora del motor lista para la próxima apertura del juego";
                    }
                } finally {
                    Files.deleteIfExists(uncertain.toPath());
                }
            } catch (Exception error) {
                Log.w("IxtarexEngine", "update_retained_previous reason=" + error.getClass().getSimpleName());
            } finally {
                checking.set(false);
            }
        }, "IxtarexEngineUpdate").start();
    }

    private static HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private static byte[] download(String url, int maximum, boolean optional) throws IOException {
        HttpURLConnection connection = connect(url);
        try {
            int code = connection.getResponseCode();
            if (optional && code == HttpURLConnection.HTTP_NOT_FOUND) return null;
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (output.size() + read > maximum) throw new IOException("size");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void downloadEngine(EngineManifest manifest, File target) throws IOException {
        HttpURLConnection connection = connect(manifest.url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP");
            long advertised = connection.getContentLengthLong();
            if (advertised >= 0 && advertised != manifest.size) throw new IOException("length");
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (read > manifest.size - total) throw new IOException("size");
                    output.write(buffer, 0, read);
                    total += read;
                }
                if (total != manifest.size) throw new IOException("truncated");
                output.getFD().sync();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void write(File target, byte[] bytes) throws IOException {
        File temporary = File.createTempFile("manifest-", ".part", target.getParentFile());
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }

    private static long version(PackageInfo packageInfo) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    private static boolean compatible(Context context, EngineManifest manifest) throws Exception {
        PackageInfo self = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        PackageInfo game = context.getPackageManager().getPackageInfo("com.nianticlabs.pokemongo", 0);
        if (version(self) < manifest.minApk || version(self) > manifest.maxApk
                || version(game) != manifest.gameCode) return false;
        ApplicationInfo application = game.applicationInfo;
        ArrayList<String> apks = new ArrayList<>();
        apks.add(application.sourceDir);
        if (application.splitSourceDirs != null) Collections.addAll(apks, application.splitSourceDirs);
        String gameHash = "";
        String metadataHash = "";
        for (String apk : apks) {
            try (ZipFile zip = new ZipFile(apk)) {
                ZipEntry library = zip.getEntry("lib/arm64-v8a/libil2cpp.so");
                ZipEntry metadata = zip.getEntry("assets/bin/Data/Managed/Metadata/global-metadata.dat");
                if (library != null) try (InputStream stream = zip.getInputStream(library)) {
                    gameHash = EngineManifest.hash(stream);
                }
                if (metadata != null) try (InputStream stream = zip.getInputStream(metadata)) {
                    metadataHash = EngineManifest.hash(stream);
                }
            }
        }
        return manifest.compatible(version(self), version(game), gameHash, metadataHash);
    }

    private static File verified(Context context, String sha) throws Exception {
        if (!sha.matches("[0-9a-f]{64}")) return null;
        File engine = folder(context);
        File manifest = new File(engine, sha + ".txt");
        File library = new File(engine, sha + ".so");
        if (!manifest.isFile() || manifest.length() > 8192 || !library.isFile()) return null;
        EngineManifest verified = EngineManifest.verify(Files.readAllBytes(manifest.toPath()), KEY,
                System.currentTimeMillis() / 1000L);
        return verified.sha.equals(sha) && library.length() == verified.size
                && EngineManifest.hash(library).equals(sha) && compatible(context, verified) ? library : null;
    }

    static File select(Context context, File bundled) throws IOException, InterruptedException {
        try {
            if (!GameSessionFiles.pid().isEmpty()) throw new IOException("Game still running");
        } catch (Exception error) {
            throw new IOException("Game process unavailable", error);
        }
        SharedPreferences state = prefs(context);
        String trial = state.getString("trial", "");
        if (!trial.isEmpty() && state.getBoolean("attempted", false)) {
            state.edit().putString("blocked", trial).remove("trial").remove("attempted")
                    .putString("active", state.getString("previous", "")).commit();
            status = "Se restauró el motor anterior";
        }
        String pending = state.getString("pending", "");
        String active = state.getString("active", "");
        healthySince = 0;
        if (!pending.isEmpty() && !pending.equals(state.getString("blocked", ""))) {
            try {
                File engine = verified(context, pending);
                if (engine != null) {
                    state.edit().putString("previous", active).putString("active", pending)
                            .putString("trial", pending).putBoolean("attempted", false)
                            .remove("pending").commit();
                    status = "Motor actualizado · comprobando conexión";
                    return engine;
                }
            } catch (Exception ignored) { /* Continue with a verified previous engine. */ }
        }
        state.edit().remove("pending").commit();
        try {
            File engine = verified(context, active);
            if (engine != null) return engine;
        } catch (Exception ignored) { /* Fall back to the bundled engine. */ }
        state.edit().remove("active").commit();
        return bundled;
    }

    static void launchPrepared(Context context) {
        SharedPreferences state = prefs(context);
        if (!state.getString("trial", "").isEmpty()) {
            state.edit().putBoolean("attempted", true).commit();
        }
    }

    static void observed(Context context, boolean alive) {
        if (!alive) {
            healthySince = 0;
            return;
        }
        if (healthySince == 0) healthySince = SystemClock.elapsedRealtime();
        if (SystemClock.elapsedRealtime() - healthySince < 15_000) return;
        SharedPreferences state = prefs(context);
        if (!state.getString("trial", "").isEmpty()) {
            state.edit().remove("trial").remove("attempted").apply();
            status = "Motor conectado y actualizado";
        }
    }
}
