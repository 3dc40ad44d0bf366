/*
 * Receives portrait images in chunked messages, assembles them for the current game account,
 * normalizes each to a centered 192×192 PNG and keeps one file per account key. It also shows them
 * in a circular avatar view backed by a shared cache. Incoming parts are checked on the main
 * thread. Decoding, cropping, writing, deleting and loading all run on one background executor, so
 * portrait disk work happens one task at a time. Results are posted back to the main thread, which
 * updates the LRU cache and bumps the revision counter so callers can tell that a portrait
 * changed. The account snapshot is checked again at several points, and a portrait is dropped if
 * the account has switched by any of those checks.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AccountPortraits {
    /**
     * Cache and revision are only changed inside tasks posted to this handler, so those updates
     * all happen on the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs stores, deletions and loads in submission order, so a delete queued
     * after a store for the same key runs after it.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final AccountPortraitAssembly assembly = new AccountPortraitAssembly();
    /**
     * LruCache counts entries by default, so at most 12 portrait bitmaps are kept in memory.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(12);
    /**
     * Incremented after every stored or forgotten portrait. Volatile so that readers on other
     * threads see the latest count through revision().
     */
    private static volatile long revision;

    static long revision() { return revision; }

    private static File file(Context context, String key) throws IOException {
        // The key must be exactly 64 lowercase hex characters, which also keeps path separators
        // and dots out of the file name.
        if (!key.matches("[0-9a-f]{64}")) throw new IOException("Invalid portrait account");
        File directory = new File(context.getFilesDir(), "account-portraits");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Portrait directory");
        return new File(directory, key + ".png");
    }

    static void accept(Context context, String[] parts, long receivedAt) {
        // Exactly seven fields are expected: index 2 is the account id in hex, 3 to 5 are numeric
        // fields and 6 is the payload chunk, all handed to the assembly as they are.
        if (parts.length != 7) return;
        // The time is captured on the receiving thread, so freshness is judged at receipt and not
        // whenever the main thread runs the task.
        long eventTime = SystemClock.elapsedRealtime();
        main.post(() -> {
            try {
                if (!GameAccount.matchesIdHex(parts[2], receivedAt, eventTime)) {
                    // A part for any other account discards the partial image, so chunks from
                    // different accounts are never combined.
                    assembly.clear();
                    return;
                }
                AccountSession.Snapshot account = GameAccount.snapshot();
                String encoded = assembly.accept(account.key, receivedAt, account.generation,
                        Long.parseLong(parts[3]), Integer.parseInt(parts[4]),
                        Integer.parseInt(parts[5]), parts[6], eventTime);
                // The assembly returns null until a complete encoded image is available.
                if (encoded == null) return;
                // The application context is used so that the queued task does not keep an
                // activity alive.
                Context app = context.getApplicationContext();
                io.execute(() -> store(app, account, encoded));
            } catch (Exception ignored) {
                // Number-parse failures and any other errors also discard the partial image.
                assembly.clear();
            }
        });
    }

    private static void store(Context context, AccountSession.Snapshot account, String encoded) {
        try {
            byte[] png = Base64.decode(encoded, Base64.NO_WRAP);
            // The raw PNG must be between 24 bytes and 96 KiB and start with the PNG signature
            // bytes.
            if (png.length < 24 || png.length > 96 * 1024
                    || png[0] != (byte) 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') return;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the dimensions without allocating pixels, and the image
            // must be exactly 192×192.
            BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
            if (bounds.outWidth != 192 || bounds.outHeight != 192 || !GameAccount.accepts(account)) return;
            Bitmap original = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (original == null) return;
            int[] source = new int[192 * 192];
            original.getPixels(source, 0, 192, 0, 0, 192, 192);
            // The result is used as left, top, right and bottom. Null means there is no content to
            // show, so nothing is stored.
            int[] crop = PortraitContentBounds.find(source, 192, 192);
            if (crop == null) {
                original.recycle();
                return;
            }
            Bitmap square = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
            float width = crop[2] - crop[0];
            float height = crop[3] - crop[1];
            // The longer side of the crop is scaled to 176 px, leaving an 8 px margin. For
            // example, a 100×60 crop gives a scale of 1.76 and a destination of (8, 43.2, 184,
            // 148.8).
            float scale = 176f / Math.max(width, height);
            Rect clipped = new Rect(crop[0], crop[1], crop[2], crop[3]);
            RectF scaled = new RectF(96f - width * scale / 2f,
                    96f - height * scale / 2f,
                    96f + width * scale / 2f,
                    96f + height * scale / 2f);
            new Canvas(square).drawBitmap(original, clipped, scaled,
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            original.recycle();
            ByteArrayOutputStream normalized = new ByteArrayOutputStream();
            // The bitmap is re-encoded so the stored file is always this normalized 192×192 image.
            // The size limit applies again after encoding.
            if (!square.compress(Bitmap.CompressFormat.PNG, 100, normalized)) return;
            byte[] bytes = normalized.toByteArray();
            if (bytes.length > 96 * 1024 || !GameAccount.accepts(account)) return;
            // AtomicFile replaces the file only on finishWrite, so readers see either the old
            // portrait or the new one, never a partial file.
            AtomicFile output = new AtomicFile(file(context, account.key));
            FileOutputStream stream = null;
            try {
                stream = output.startWrite();
                stream.write(bytes);
                // The account is checked once more after writing. If it changed, failWrite
                // discards the new data and keeps the previous file.
                if (!GameAccount.accepts(account)) {
                    output.failWrite(stream);
                    return;
                }
                output.finishWrite(stream);
            } catch (Exception error) {
                if (stream != null) output.failWrite(stream);
                return;
            }
            // The cache is updated only after the file has been committed.
            main.post(() -> {
                cache.put(account.key, square);
                revision++;
            });
        } catch (Exception error) {
            // Any failure leaves both the existing file and the cached bitmap unchanged.
            Log.i("IxtarexAccount", "Portrait unavailable; keeping previous image");
        }
    }

    static void forget(Context context, String key) {
        // The cache entry is removed and the revision bumped even if the key is invalid or the
        // delete fails.
        io.execute(() -> {
            try {
                new AtomicFile(file(context, key)).delete();
            } catch (Exception ignored) {
            }
            main.post(() -> {
                cache.remove(key);
                revision++;
            });
        });
    }

    static View view(Context context, String key, String label, boolean current) {
        return new PortraitView(context, key, label, current);
    }

    /**
     * Draws a circular avatar. It shows the cached or loaded portrait when there is one, and
     * otherwise the first letter of the label.
     */
    private static final class PortraitView extends View {
        Bitmap bitmap;
        BitmapShader shader;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String key;
        final boolean active;
        final String initial;

        PortraitView(Context context, String key, String label, boolean active) {
            super(context);
            this.key = key;
            this.active = active;
            String trimmed = label.trim();
            // Taking one code point keeps a surrogate pair whole. A blank label falls back to "P".
            initial = trimmed.isEmpty() ? "P"
                    : trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
            setContentDescription(UiStrings.t("Avatar de ") + label);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // A cache hit is shown at once without touching the disk.
            Bitmap hit = cache.get(this.key);
            if (hit != null) {
                set(hit);
                return;
            }
            // The loader holds only a weak reference, so a view that is discarded while loading
            // can still be garbage-collected.
            WeakReference<PortraitView> target = new WeakReference<>(this);
            Context app = getContext().getApplicationContext();
            // Local copy so the background task does not hold this view strongly
            String key = this.key;
            io.execute(() -> {
                Bitmap loaded = null;
                try {
                    File file = file(app, key);
                    // File.length() is 0 for a missing file, so a missing file and a file over 96
                    // KiB are both skipped before decoding.
                    if (file.length() > 0 && file.length() <= 96 * 1024) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                        if (bounds.outWidth == 192 && bounds.outHeight == 192) {
                            loaded = BitmapFactory.decodeFile(file.getAbsolutePath());
                        }
                    }
                } catch (Exception ignored) {
                }
                Bitmap finalBitmap = loaded;
                main.post(() -> {
                    // A failed load leaves the cache untouched, and the view keeps drawing the
                    // initial.
                    if (finalBitmap != null) cache.put(key, finalBitmap);
                    PortraitView attached = target.get();
                    // The view may have detached or been collected while the file was read.
                    if (attached != null && attached.isAttachedToWindow() && attached.key.equals(key)) {
                        attached.set(finalBitmap);
                    }
                });
            });
        }

        void set(Bitmap portrait) {
            bitmap = portrait;
            // CLAMP tiling is used. The local matrix is set on each draw to fit the current size.
            shader = portrait == null ? null : new BitmapShader(portrait, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The smaller of width and height is used so the circle fits inside the view.
            float size = Math.min(getWidth(), getHeight());
            float x = getWidth() / 2f;
            float y = getHeight() / 2f;
            float radius = size / 2f - 1f;
            paint.setStyle(Paint.Style.FILL);
            int base = 0xff48557e;
            int dark = 0xff235c58;
            paint.setShader(new LinearGradient(0, 0, size, size,
                    base, dark, Shader.TileMode.CLAMP));
            canvas.drawCircle(x, y, radius, paint);
            paint.setShader(null);
            if (shader != null) {
                float artSize = size - 6f;
                // The art fills size minus 6 px. For example, size 100 gives artSize 94, a factor
                // of about 0.49, and an offset that centers the image on (x, y).
                float factor = artSize / 192f;
                Matrix matrix = new Matrix();
                matrix.setScale(factor, factor);
                matrix.postTranslate(x - artSize / 2f, y - artSize / 2f);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                // The shader is drawn as a circle 2 px inside the background, which clips the
                // square art to a round shape.
                canvas.drawCircle(x, y, radius - 2f, paint);
                paint.setShader(null);
            } else {
                paint.setColor(0xffeef7ff);
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                paint.setTextSize(size * .36f);
                paint.setTextAlign(Paint.Align.CENTER);
                // Moving the baseline by minus half of ascent plus descent centers the glyph
                // vertically on y.
                canvas.drawText(initial, x, y - (paint.ascent() + paint.descent()) / 2f, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            float unit = getResources().getDisplayMetrics().density;
            // The ring is 2 dp wide for the active account and 1 dp otherwise.
            paint.setStrokeWidth(unit * (active ? 2 : 1));
            paint.setColor(active ? 0xff5fe0b7 : 0xff56738b);
            canvas.drawCircle(x, y, radius - 1f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
