/*
 * Turns shiny-search artwork into 128-pixel square bitmaps in the background and holds them in a
 * memory cache. request filters the id and skips work that is already cached, already running or
 * failed within the last minute. The rest runs on a two-thread pool: it reads a disk copy or
 * downloads the PNG, checks its size, halves it and centres it in a 128×128 bitmap, then writes it
 * to disk and caches it. cached reads only the memory cache, so a bitmap appears there only after
 * a later request finishes.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ShinyArtwork {
	private static final ExecutorService worker = Executors.newFixedThreadPool(2);
	/**
	 * The budget is 2 MiB counted in bytes; each 128×128 ARGB_8888 result takes 65,536 bytes, so
	 * about 32 fit before the least recently used is evicted.
	 */
	private static final LruCache<Integer, Bitmap> cache = new LruCache<>(2 * 1024 * 1024) {
		@Override protected int sizeOf(Integer key, Bitmap value) { return value.getByteCount(); }
	};
	/**
	 * pending and failed are guarded by the lock on pending; pending keeps a second request for
	 * the same id from starting a duplicate download.
	 */
	private static final Set<Integer> pending = new HashSet<>();
	/**
	 * Holds the time of the last failure per id; entries are overwritten but never removed, so an
	 * old entry simply stops blocking.
	 */
	private static final Map<Integer, Long> failed = new HashMap<>();

	static Bitmap cached(int species) { return cache.get(species); }

	static void request(Context context, int species) {
		// Only ids 1..1025 (plain artwork) or 2001..3025 (shiny artwork) are fetched; anything
		// else is ignored silently.
		if ((species < 1 || species > 1025) && (species < 2001 || species > 3025)) return;
		if (cache.get(species) != null) return;
		synchronized (pending) {
			if (pending.contains(species)) return;
			// A missing entry defaults to 0, so it always passes; an id that failed at time t is
			// refused until t + 60 s, e.g. a retry at t + 30 s returns while one at t + 61 s
			// proceeds.
			if (System.currentTimeMillis() - failed.getOrDefault(species, 0L) < 60_000) return;
			pending.add(species);
		}
		File file = new File(context.getCacheDir(), "shiny-art-128-" + species + ".png");
		worker.execute(() -> {
			Bitmap result = null;
			try {
				// A readable disk copy skips the network entirely; an unreadable file decodes to
				// null and falls through to a fresh download.
				if (file.isFile()) result = BitmapFactory.decodeFile(file.getPath());
				if (result == null) {
					// Ids above 2000 address the shiny artwork of species (id - 2000).
					String source = species > 2000
						? "shiny/" + (species - 2000)
						: Integer.toString(species);
					HttpURLConnection connection = (HttpURLConnection) new URL(
						"https://raw.githubusercontent.com/PokeAPI/sprites/master/sprites/"
						+ "pokemon/other/official-artwork/" + source + ".png").openConnection();
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					// Redirects are not followed, so a 3xx answer counts as non-200 and fails like
					// any other error.
					connection.setInstanceFollowRedirects(false);
					try {
						if (connection.getResponseCode() != 200) throw new IOException();
						ByteArrayOutputStream raw = new ByteArrayOutputStream();
						try (InputStream in = connection.getInputStream()) {
							byte[] data = new byte[4096];
							for (int read; (read = in.read(data)) != -1;) {
								// The download stops with an error once it would pass 1,000,000
								// bytes.
								if (raw.size() + read > 1_000_000) throw new IOException();
								raw.write(data, 0, read);
							}
						}
						byte[] bytes = raw.toByteArray();
						BitmapFactory.Options bounds = new BitmapFactory.Options();
						bounds.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
						// A bounds-only decode reads the dimensions without allocating pixels;
						// undecodable data leaves them below 1 and is rejected, as is either side
						// over 1024.
						if (bounds.outWidth < 1 || bounds.outHeight < 1
								|| bounds.outWidth > 1024 || bounds.outHeight > 1024) {
							throw new IOException();
						}
						BitmapFactory.Options decode = new BitmapFactory.Options();
						// A sample size of 2 halves each side, e.g. a 1024×1024 image decodes as
						// 512×512.
						decode.inSampleSize = 2;
						Bitmap source_bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
						if (source_bitmap != null) {
							result = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(result);
							// The longer side is fitted to 128 and the image is centred; e.g.
							// 512×400 gives scale 0.25, a 128×100 image, and a rect from (0, 14)
							// to (128, 114).
							float scale = 128f / Math.max(source_bitmap.getWidth(), source_bitmap.getHeight());
							float width = source_bitmap.getWidth() * scale;
							float height = source_bitmap.getHeight() * scale;
							canvas.drawBitmap(source_bitmap, null, new RectF(
								(128 - width) / 2, (128 - height) / 2,
								(128 + width) / 2, (128 + height) / 2),
								new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
							source_bitmap.recycle();
							// If writing the disk copy fails, the exception is caught below but
							// result is already set, so the bitmap is still cached in memory.
							try (FileOutputStream out = new FileOutputStream(file)) {
								result.compress(Bitmap.CompressFormat.PNG, 100, out);
							}
						}
					} finally {
						connection.disconnect();
					}
				}
			} catch (Exception ignored) {}
			if (result != null) cache.put(species, result);
			synchronized (pending) {
				pending.remove(species);
				if (result == null) failed.put(species, System.currentTimeMillis());
			}
		});
	}
}
