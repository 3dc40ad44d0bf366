/*
 * Shows species sprite bitmaps in ImageViews, looking first in an in-memory LRU, then in a PNG in
 * the app cache dir, then in a public sprite repository. load() runs on the main thread and merges
 * concurrent requests for the same species in pending. A two-thread pool does the fetching, fills
 * both caches and posts the bitmap back to every live view whose tag still matches. Failures are
 * remembered in failed for a minute; pending and failed share the pending lock.
 */
package app.ixtarex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PokemonIcons {
    private static final ExecutorService workers = Executors.newFixedThreadPool(2);
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The budget is 2 MiB of bitmap bytes. A 96×96 ARGB_8888 sprite uses 36,864 bytes, so about 56
     * such sprites fit before eviction.
     */
    private static final LruCache<Integer, Bitmap> cache =
            new LruCache<Integer, Bitmap>(2 * 1024 * 1024) {
                @Override protected int sizeOf(Integer key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Views waiting for each species are held weakly, so a queued load does not keep a destroyed
     * view alive.
     */
    private static final Map<Integer, List<WeakReference<ImageView>>> pending =
            new HashMap<>();
    private static final Map<Integer, Long> failed = new HashMap<>();

    static Bitmap cached(int speciesId) { return cache.get(speciesId); }

    static void load(ImageView view, int speciesId) {
        // Ids outside 1 to 1025 return without touching the view, which keeps whatever image it
        // already had.
        if (speciesId < 1 || speciesId > 1025) return;
        // The tag records the latest requested species. A recycled view later asked for another
        // species ignores the older result at the check in the posted callback.
        view.setTag(speciesId);
        view.setContentDescription(UiStrings.t("Imagen de la especie ") + speciesId);
        Bitmap memory = cache.get(speciesId);
        if (memory != null) { view.setImageBitmap(memory); return; }
        synchronized (pending) {
            // Within 60 seconds of a failure the call returns without queueing. The default of 0
            // lets species that never failed through.
            if (System.currentTimeMillis() -
                    failed.getOrDefault(speciesId, 0L) < 60_000L) return;
            List<WeakReference<ImageView>> waiting = pending.get(speciesId);
            // When a load is already in flight, this view is only added to it, so one fetch serves
            // every waiting view.
            if (waiting != null) { waiting.add(new WeakReference<>(view)); return; }
            List<WeakReference<ImageView>> created = new ArrayList<>();
            created.add(new WeakReference<>(view));
            pending.put(speciesId, created);
        }
        File disk = new File(view.getContext().getCacheDir(),
                "species-" + speciesId + ".png");
        workers.execute(() -> {
            Bitmap image = null;
            try {
                // A cached file that fails to decode leaves image null and falls through to the
                // network.
                if (disk.isFile())
                    image = BitmapFactory.decodeFile(disk.getPath());
                if (image == null) {
                    HttpURLConnection connection =
                            (HttpURLConnection) new URL(
                                    "https://raw.githubusercontent.com/PokeAPI/sprites/" +
                                    "master/sprites/pokemon/" + speciesId + ".png"
                            ).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setInstanceFollowRedirects(false);
                    try {
                        if (connection.getResponseCode() != 200)
                            throw new IOException();
                        ByteArrayOutputStream bytes =
                                new ByteArrayOutputStream();
                        try (InputStream input = connection.getInputStream()) {
                            byte[] buffer = new byte[4096];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // The body is capped at 200,000 bytes. The header-only decode
                                // below then rejects any width or height outside 1 to 512 before
                                // the full decode runs.
                                if (bytes.size() + read > 200_000)
                                    throw new IOException();
                                bytes.write(buffer, 0, read);
                            }
                        }
                        byte[] data = bytes.toByteArray();
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                        if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
                                bounds.outWidth > 512 || bounds.outHeight > 512)
                            throw new IOException();
                        image = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // Only bytes that decoded into a bitmap are written to disk.
                        if (image != null) try (FileOutputStream output =
                                new FileOutputStream(disk)) {
                            output.write(data);
                        }
                    } finally { connection.disconnect(); }
                }
            } catch (Exception ignored) { }
            // The bitmap goes into memory before pending is cleared, so a call arriving after the
            // removal finds it there instead of starting a second fetch. Any exception above
            // leaves image null and records a failure.
            if (image != null) cache.put(speciesId, image);
            List<WeakReference<ImageView>> waiting;
            synchronized (pending) {
                waiting = pending.remove(speciesId);
                if (image == null) failed.put(speciesId, System.currentTimeMillis());
            }
            Bitmap result = image;
            // Views are touched only on the main thread, and a failed load changes none of them.
            main.post(() -> {
                if (result == null || waiting == null) return;
                for (WeakReference<ImageView> reference : waiting) {
                    ImageView target = reference.get();
                    if (target != null && Integer.valueOf(speciesId).equals(target.getTag()))
                        target.setImageBitmap(result);
                }
            });
        });
    }
}
