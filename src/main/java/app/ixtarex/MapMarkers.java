package app.ixtarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.maplibre.android.maps.Style;

final class MapMarkers {
    static final int WILD = 0xFF2C9479;
    static final int ROCKET = 0xFFB83C56;
    static final int LURED = 0xFFE0559A;
    static final int MAX = 0xFF802743;
    static final int STOP = 0xFF238BC8;
    static final int STOP_VISITED = 0xFF8E6BD8;
    static final int NAVY = 0xFF0F2233;
    static final int MINT = 0xFF5FE0B7;
    private static final Map<String, ImageView> pending = new HashMap<>();

    static void ensure(Context context, Style style, Set<String> known, String id, int dex,
                       Function<Bitmap, Bitmap> draw) {
        if (known.contains(id) || known.size() > 384) return;
        known.add(id);
        style.addImage(id, draw.apply(null)); // immediate placeholder
        if (dex < 1 || dex > 1025) return;
        ImageView view = new ImageView(context) {
            @Override public void setImageBitmap(Bitmap bitmap) {
                super.setImageBitmap(bitmap);
                pending.remove(id);
                if (bitmap != null && style.isFullyLoaded())
                    style.addImage(id, draw.apply(bitmap));
            }
        };
        pending.put(id, view);
        PokemonIcons.load(view, dex);
    }

    private static Paint paint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    private static void drop(Canvas canvas, Paint paint, float cx, float cy, float radius, float tip) {
        Path path = new Path();
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        float width = radius * 0.62f;
        float shoulder = cy + radius * 0.78f;
        path.moveTo(cx - width, shoulder); path.lineTo(cx, tip); path.lineTo(cx + width, shoulder); path.close();
        canvas.drawPath(path, paint);
    }

    private static void shadow(Canvas canvas, Paint paint, float cx, float cy, float width) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x38000000);
        canvas.drawOval(new RectF(cx - width, cy - 3, cx + width, cy + 3), paint);
    }

    static Bitmap pin(int accent, String kind, Bitmap symbol, boolean compact) {
        float scale = compact ? 0.78f : 1f;
        Bitmap bitmap = Bitmap.createBitmap(Math.round(64*scale), Math.round(80*scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); canvas.scale(scale, scale);
        Paint paint = paint(); shadow(canvas, paint, 32, 76, 9);
        paint.setColor(0xFFFFFFFF); drop(canvas, paint, 32, 29, 27f, 77f);
        paint.setColor(accent); drop(canvas, paint, 32, 29, 23.5f, 72f);
        if (symbol != null) {
            paint.setColor(0xFFFFFFFF); canvas.drawCircle(32, 29, 19, paint);
            fit(canvas, paint, symbol, 32, 29, 34f);
        } else {
            paint.setColor(0xFFFFFFFF);
            switch (kind) {
                case "stop" -> {
                    canvas.drawCircle(32, 29, 9, paint);
                    paint.setColor(accent); canvas.drawCircle(32, 29, 4, paint);
                }
                case "egg" -> {
                    canvas.drawOval(new RectF(21.5f, 14, 42.5f, 44), paint);
                    paint.setColor(accent);
                    canvas.drawCircle(28, 24, 3.2f, paint); canvas.drawCircle(37, 31, 4, paint);
                    canvas.drawCircle(29, 37, 2.6f, paint);
                }
                case "gym" -> {
                    Path roof = new Path(); roof.moveTo(19, 25); roof.lineTo(32, 15);
                    roof.lineTo(45, 25); roof.close(); canvas.drawPath(roof, paint);
                    canvas.drawRect(20, 39, 44, 43, paint);
                    for (int i = 0; i < 3; i++) { int x = 24 + i * 8; canvas.drawRect(x-2, 27, x+2, 38, paint); }
                }
                default -> {
                    paint.setTextSize(24); paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(kind, 32, 29 - (paint.ascent() + paint.descent()) / 2f, paint);
                }
            }
        }
        return bitmap;
    }

    static Bitmap bubble(int accent, Bitmap symbol, String badge, int badgeColor) {
        Bitmap bitmap = Bitmap.createBitmap(76, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); Paint paint = paint(); shadow(canvas, paint, 38, 76, 12);
        paint.setColor(0xFFFFFFFF); canvas.drawCircle(38, 40, 30, paint);
        paint.setColor(accent); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(5);
        canvas.drawCircle(38, 40, 27, paint); paint.setStyle(Paint.Style.FILL);
        if (symbol != null) fit(canvas, paint, symbol, 38, 40, 44f); else {
            paint.setColor(accent); canvas.drawCircle(38, 40, 6, paint);
        }
        if (badge == null) return bitmap;
        paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER);
        if (badge.equals("X")) {
            paint.setColor(0xFFFFFFFF); canvas.drawCircle(62, 61, 13, paint);
            paint.setColor(badgeColor); canvas.drawCircle(62, 61, 10.5f, paint);
            paint.setColor(0xFFFFFFFF); paint.setStrokeWidth(3.2f); paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(57.5f, 56.5f, 66.5f, 65.5f, paint); canvas.drawLine(66.5f, 56.5f, 57.5f, 65.5f, paint);
        } else {
            paint.setTextSize(15); float width = paint.measureText(badge) + 12;
            RectF pill = new RectF(74 - width - 2, 2, 74, 24);
            paint.setColor(0xFFFFFFFF); canvas.drawRoundRect(pill, 11, 11, paint);
            pill.inset(2, 2); paint.setColor(badgeColor); canvas.drawRoundRect(pill, 9, 9, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawText(badge, pill.centerX(), pill.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
        }
        return bitmap;
    }

    private static void badge(Canvas canvas, Paint paint, String text, int color, float cx, float cy) {
        if (text == null || text.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL); float radius = text.equals("X") ? 12.5f : 14f;
        paint.setColor(0xFFFFFFFF); canvas.drawCircle(cx, cy, radius + 1.8f, paint);
        paint.setColor(color); canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(0xFFFFFFFF);
        if (text.equals("X")) {
            paint.setStrokeWidth(3.3f); paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(cx-4.5f, cy-4.5f, cx+4.5f, cy+4.5f, paint);
            canvas.drawLine(cx+4.5f, cy-4.5f, cx-4.5f, cy+4.5f, paint);
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(text.length() > 1 ? 15 : 19);
            canvas.drawText(text, cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    static Bitmap creature(Bitmap symbol, String badge, int badgeColor) {
        Bitmap bitmap = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); Paint paint = paint();
        if (symbol != null) {
            Rect source = visibleBounds(symbol);
            float scale = Math.min(64f / source.width(), 64f / source.height());
            float width = source.width() * scale, height = source.height() * scale;
            RectF target = new RectF(42 - width / 2, 38 - height / 2, 42 + width / 2, 38 + height / 2);
            Paint outline = paint();
            outline.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP));
            float[][] offsets = {{-2.4f,0},{2.4f,0},{0,-2.4f},{0,2.4f},{-2.4f,-2.4f},{2.4f,2.4f},{-2.4f,2.4f},{2.4f,-2.4f}};
            for (float[] offset : offsets) canvas.drawBitmap(symbol, source,
                    new RectF(target.left+offset[0], target.top+offset[1], target.right+offset[0], target.bottom+offset[1]), outline);
            canvas.drawBitmap(symbol, source, target, paint);
        } else { paint.setColor(0xFFF0F0F0); canvas.drawCircle(42, 38, 10, paint); }
        badge(canvas, paint, badge, badgeColor, 64, 60);
        return bitmap;
    }

    static Bitmap raidEgg(int color, String badge) {
        Bitmap bitmap = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); Paint paint = paint(); shadow(canvas, paint, 42, 70, 13);
        RectF egg = new RectF(22, 8, 58, 54); paint.setColor(color); canvas.drawOval(egg, paint);
        paint.setColor(0xFFFFFFFF); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); canvas.drawOval(egg, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(34, 23, 3.4f, paint); canvas.drawCircle(46, 31, 4.2f, paint); canvas.drawCircle(36, 43, 2.8f, paint);
        badge(canvas, paint, badge, color, 62, 52); return bitmap;
    }

    static Bitmap cluster(int count) {
        Bitmap bitmap = Bitmap.createBitmap(64, 66, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); Paint paint = paint(); shadow(canvas, paint, 32, 62, 10);
        paint.setColor(NAVY); canvas.drawCircle(32, 32, 26, paint);
        paint.setColor(MINT); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3.5f);
        canvas.drawCircle(32, 32, 24, paint); paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(count > 99 ? 17 : 21);
        canvas.drawText("+" + Math.min(count, 999), 32, 32 - (paint.ascent() + paint.descent()) / 2f, paint);
        return bitmap;
    }

    static Bitmap routePoint(String text) {
        Bitmap bitmap = Bitmap.createBitmap(44, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); Paint paint = paint(); shadow(canvas, paint, 22, 44, 7);
        paint.setColor(0xFFFFFFFF); canvas.drawCircle(22, 22, 19, paint);
        paint.setColor(MINT); canvas.drawCircle(22, 22, 15.5f, paint);
        paint.setColor(0xFF06352A); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(text.length() > 2 ? 13 : 17);
        canvas.drawText(text, 22, 22 - (paint.ascent() + paint.descent()) / 2f, paint); return bitmap;
    }

    private static Rect visibleBounds(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = new int[width * height]; source.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
            if ((pixels[y * width + x] >>> 24) > 8) {
                if (x < left) left = x; if (x > right) right = x;
                if (y < top) top = y; if (y > bottom) bottom = y;
            }
        return right < left ? new Rect(0, 0, width, height) : new Rect(left, top, right + 1, bottom + 1);
    }

    private static void fit(Canvas canvas, Paint paint, Bitmap bitmap, float cx, float cy, float size) {
        Rect bounds = visibleBounds(bitmap);
        float scale = Math.min(size / bounds.width(), size / bounds.height());
        float width = bounds.width() * scale, height = bounds.height() * scale;
        canvas.drawBitmap(bitmap, bounds, new RectF(cx - width/2, cy - height/2, cx + width/2, cy + height/2), paint);
    }

    static int ivRing(double iv) {
        if (iv >= 100) return 0xFFE6B422; if (iv >= 90) return 0xFF3FBF7F;
        if (iv >= 80) return 0xFF4D9BE0; return 0xFF8A9AA8;
    }
}
