/*
 * Loads 256-pixel raster map tiles for a z/x/y grid and caches them in memory, on disk and in a
 * failure list. get() never blocks: it returns a bitmap already in memory, or returns null and
 * loads the tile on a two-thread pool. The pool reads a fresh disk copy or downloads over HTTPS,
 * then posts the change callback on the main thread so the caller can ask again. close() stops
 * later loads and callbacks.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MapTiles {
    static final String DEFAULT_URL = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";
    static final String USER_AGENT = "Ixtarex/0.15 (Android; app.ixtarex; personal preview)";
    /**
     * Shared by every instance, so at most two tiles load at once across all maps.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds up to 64 tiles, counted by entry, not bytes.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<>(64);
    private final Set<String> loading = Collections.synchronizedSet(new HashSet<>());
    /**
     * Maps tile key to the time of its last failed load, for a one-minute backoff.
     */
    private final Map<String, Long> failed = new ConcurrentHashMap<>();
    private final Runnable changed; private final File directory; private final String base;
    /**
     * Holds the last load error, or an empty string after a successful load, and is written from
     * pool threads.
     */
    private volatile boolean closed; volatile String error = "";
    MapTiles(Context context, Runnable onChange) {
        changed = onChange;
        base = FeedStore.prefs(context).getString("map_tiles_url", DEFAULT_URL);
        // Each tile URL template gets its own cache folder, named from its hash, so changing
        // providers never reuses tiles from another source.
        directory = new File(context.getCacheDir(), "tiles-" + Integer.toHexString(base.hashCode()));
        directory.mkdirs();
    }
    /**
     * Removing all queued callbacks means no change notification arrives after closing, even for
     * loads already running.
     */
    void close() { closed = true; main.removeCallbacksAndMessages(null); }
    Bitmap get(int z, int tx, int ty) {
        if (closed) return null;
        // Rows outside 0..2^z-1 have no tile. Columns wrap around instead, e.g. z=2, tx=-1 gives
        // count 4 and x=((-1%4)+4)%4=3.
        int count = 1 << z; if (ty < 0 || ty >= count) return null;
        int x = ((tx % count) + count) % count; String key = z + "_" + x + "_" + ty;
        Bitmap hit = memory.get(key); if (hit != null) return hit;
        // Returns null without a new load if the tile failed less than 60 s ago, or if add() finds
        // the key already in the loading set.
        if (System.currentTimeMillis() - failed.getOrDefault(key, 0L) < 60000 || !loading.add(key)) return null;
        String url = base.replace("{z}", String.valueOf(z)).replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(ty));
        IO.execute(() -> {
            try {
                if (closed) return;
                File file = new File(directory, key + ".png"); Bitmap bitmap = null;
                // A disk copy is used only if it is younger than seven days (7 × 86,400,000 ms).
                // An older or undecodable file is downloaded again.
                if (file.isFile() && System.currentTimeMillis() - file.lastModified() < 7L * 86400000L)
                    bitmap = BitmapFactory.decodeFile(file.toString());
                if (bitmap == null) {
                    URL parsed = new URL(url);
                    if (!"https".equals(parsed.getProtocol())) throw new IOException("HTTPS requerido");
                    HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
                    connection.setRequestProperty("User-Agent", USER_AGENT);
                    // Turning off redirects keeps the HTTPS check on the final host, since any 3xx
                    // then fails the 200 test.
                    connection.setConnectTimeout(10000); connection.setReadTimeout(12000); connection.setInstanceFollowRedirects(false);
                    try {
                        if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] data = new byte[8192]; int n;
                        try (InputStream input = connection.getInputStream()) {
                            // Stops reading once the body would pass 1 MiB.
                            while ((n = input.read(data)) != -1) { if (output.size() + n > 1048576) throw new IOException("Tile demasiado grande"); output.write(data, 0, n); }
                        }
                        byte[] raw = output.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options();
                        // Reads only the header first, so the size is checked before the full
                        // image is decoded.
                        bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                        if (bounds.outWidth != 256 || bounds.outHeight != 256) throw new IOException(UiStrings.t("Dimensiones no válidas"));
                        bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                        if (bitmap == null) throw new IOException(UiStrings.t("Imagen no válida"));
                        // The file is written only after a full decode succeeds, so the disk cache
                        // holds only images that decoded.
                        try (FileOutputStream cache = new FileOutputStream(file)) { cache.write(raw); }
                    } finally { connection.disconnect(); }
                }
                // The catch below records failures and sets the shown error.
                memory.put(key, bitmap); error = "";
            } catch (Exception failure) { failed.put(key, System.currentTimeMillis()); error = UiStrings.t("No se pudo cargar cartografía. Revisa conexión o proveedor."); }
            finally {
                // Clearing the loading mark in finally lets the tile be asked for again after
                // either outcome. The failure time still delays it by a minute.
                loading.remove(key);
                if (!closed) main.post(() -> { if (!closed) changed.run(); });
            }
        });
        return null;
    }
}
