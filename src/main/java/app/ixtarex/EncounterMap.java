/*
 * Renders a pannable tile map centred on the current or stored location, and draws unexpired feed
 * encounters and the live position over it. A tap picks a destination. Touch handling moves the
 * shared centre and zoom, which onDraw and point both project through MapProjection. A tap stores
 * the selection, notifies Target at once and schedules a delayed place lookup whose answer fills
 * the balloon. The view redraws every second while attached, and detaching discards pending
 * lookups and closes the tile source.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class EncounterMap extends View {
    /**
     * Receives each tapped destination before its place name is resolved.
     */
    interface Target {
        void select(double latitude, double longitude);
    }

    private final TravelState travel;
    private final Target target;
    private final MapTiles tiles;
    private final List<JSONObject> rows;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private double centerLat, centerLon;
    /**
     * These stay NaN until the first tap sets them.
     */
    private double selectedLat = Double.NaN, selectedLon = Double.NaN;
    /**
     * Zoom level, kept between 3 and 19 by zoom().
     */
    private int zoom = 16;
    private String place = UiStrings.t("Buscando nombre…");
    private ZoneId zone;
    private float lastX, lastY, downX, downY;
    /**
     * ready is set once recenter finds a centre; until then onDraw shows only a waiting message
     * and taps and drags do nothing. dragged marks the current gesture as a pan rather than a tap.
     */
    private boolean ready, dragged, attached;
    private Runnable lookup;
    /**
     * Incremented on each tap and on detach; a lookup callback applies its result only while its
     * captured number still matches.
     */
    private int selectionVersion;

    EncounterMap(Context context, TravelState travel, Target target) {
        super(context);
        this.travel = travel;
        this.target = target;
        tiles = new MapTiles(context, this::invalidate);
        rows = FeedStore.matches(context);
        setContentDescription(UiStrings.t("Mapa de calles. Arrastra para explorar; toca para seleccionar un destino."));
        recenter();
    }

    /**
     * Converts density-independent units to pixels; e.g. 256 at density 2 gives 512.
     */
    private float dp(float value) { return value * getResources() .getDisplayMetrics() .density; }
    private float tileSize() { return dp(256f); }

    /**
     * Tries the travel state's location, then the last GPS fix, then latitude and longitude
     * strings in preferences. If none gives a position, the previous centre and ready flag stay as
     * they were.
     */
    void recenter() {
        Location location = travel.current();
        if (location == null) location = NativeGpsService.lastLocation(getContext());
        if (location != null) {
            centerLat = location.getLatitude();
            centerLon = location.getLongitude();
            ready = true;
        } else {
            try {
                // A missing or unparsable value throws here and is swallowed, so this fallback is
                // simply skipped.
                double latitude = Double.parseDouble(FeedStore.prefs(getContext()) .getString("latitude", ""));
                double longitude = Double.parseDouble(FeedStore.prefs(getContext()) .getString("longitude", ""));
                if (TravelMath.valid(latitude, longitude)) {
                    centerLat = latitude; centerLon = longitude; ready = true;
                }
            } catch (RuntimeException ignored) {}
        }
        invalidate();
    }

    void zoom(double factor) {
        // Steps one level per call whatever the factor's size: a factor below 1 raises the level
        // and anything else lowers it. For example, 0.5 at 16 gives 17, and 2.0 at 3 stays 3.
        zoom = Math.max(3, Math.min(19, zoom + (factor < 1.0 ? 1 : -1)));
        invalidate();
    }

    /**
     * Projects a coordinate to view pixels relative to the centre, which sits in the middle of the
     * view; offsets are in tile units, scaled by tileSize.
     */
    private float[] point(double latitude, double longitude) {
        double x = MapProjection.x(longitude, zoom) -
            MapProjection.x(centerLon, zoom);
        // world is the map width in tiles at this zoom; e.g. at zoom 16 an offset of 65000 exceeds
        // 32768 and becomes -536.
        double world = 1 << zoom;
        // Wrap around the antimeridian so the shorter horizontal offset is used.
        if (x > world / 2.0) x -= world;
        if (x < -world / 2.0) x += world;
        return new float[]{
            getWidth() / 2f + (float) (x * tileSize()),
            getHeight() / 2f + (float) ((MapProjection.y(latitude, zoom) -
                MapProjection.y(centerLat, zoom)) * tileSize())
        };
    }

    private void text(Canvas canvas, String value, float x, float y, int color) {
        textPaint.setColor(color);
        textPaint.setTextSize(dp(12f));
        canvas.drawText(value, x, y, textPaint);
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xffd8e3e5);
        if (!ready) {
            text(canvas, UiStrings.t("Esperando ubicación o centro del feed…"),
                dp(12f), dp(30f), 0xff102436);
            return;
        }
        // originX and originY are the tile coordinates of the view's top-left corner, found by
        // backing off half the view from the centre.
        double originX = MapProjection.x(centerLon, zoom) -
            getWidth() / 2.0 / tileSize();
        double originY = MapProjection.y(centerLat, zoom) -
            getHeight() / 2.0 / tileSize();
        // Visits every tile that touches the view; e.g. with 256-pixel tiles, a width of 1000 and
        // originX 98.5, columns 98 to 102 are drawn.
        for (int x = (int) Math.floor(originX); x <= Math.floor(originX +
                getWidth() / tileSize()); x++)
        for (int y = (int) Math.floor(originY); y <= Math.floor(originY +
                getHeight() / tileSize()); y++) {
            float left = (float) ((x - originX) * tileSize());
            float top = (float) ((y - originY) * tileSize());
            Bitmap bitmap = tiles.get(zoom, x, y);
            // Bitmaps are stretched one pixel past the tile so neighbours overlap and fractional
            // positions leave no seam. A tile that is not available yet gets an outline instead.
            if (bitmap != null)
                canvas.drawBitmap(bitmap, null, new RectF(left, top,
                    left + tileSize() + 1, top + tileSize() + 1), paint);
            else {
                paint.setColor(0xffb8c8cf);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(left, top, left + tileSize(),
                    top + tileSize(), paint);
                // Restores the fill style because the marker circles below share this paint.
                paint.setStyle(Paint.Style.FILL);
            }
        }
        for (JSONObject row : rows) {
            // expires_at is compared in seconds; a row without it reads as 0 and is skipped.
            if (row.optLong("expires_at") <= System.currentTimeMillis() / 1000) continue;
            double latitude = row.optDouble("latitude"), longitude = row.optDouble("longitude");
            if (!TravelMath.valid(latitude, longitude)) continue;
            float[] position = point(latitude, longitude);
            // Markers outside the view are skipped, so their labels are never drawn off-screen.
            if (position[0] < 0 || position[0] > getWidth() ||
                    position[1] < 0 || position[1] > getHeight()) continue;
            paint.setColor(0xffb25800);
            canvas.drawCircle(position[0], position[1], dp(5f), paint);
            text(canvas, "#" + row.optInt("species_id"), position[0] + dp(8f),
                position[1], 0xff16263a);
        }
        // The live position is drawn as a larger circle under a smaller one.
        Location current = travel.current();
        if (current != null) {
            float[] position = point(current.getLatitude(), current.getLongitude());
            paint.setColor(0xffffffff); canvas.drawCircle(position[0],
                position[1], dp(9f), paint);
            paint.setColor(0xff187bcb); canvas.drawCircle(position[0],
                position[1], dp(6f), paint);
        }
        if (TravelMath.valid(selectedLat, selectedLon)) balloon(canvas);
        // Attribution strip across the bottom 24dp; the balloon's placement keeps it clear.
        paint.setColor(0xeeffffff); canvas.drawRect(0, getHeight() - dp(24f),
            getWidth(), getHeight(), paint);
        text(canvas, "© OpenStreetMap contributors · N ↑ · z" + zoom, dp(8f),
            getHeight() - dp(7f), 0xff16263a);
        // Tile errors go in a strip across the top, which the balloon's 32dp minimum top keeps
        // clear.
        if (!tiles.error.isEmpty()) {
            paint.setColor(0xeeffffff); canvas.drawRect(0, 0, getWidth(),
                dp(28f), paint);
            text(canvas, tiles.error, dp(8f), dp(18f), 0xff9c310e);
        }
        // Redraw schedules itself every second while attached, so expired markers drop out and the
        // balloon clock advances.
        if (attached) postInvalidateDelayed(1000L);
    }

    /**
     * Draws the selection marker and a card with place, coordinates, local time, zone id and
     * cooldown text; zone stays null until the lookup answers.
     */
    private void balloon(Canvas canvas) {
        float[] position = point(selectedLat, selectedLon);
        paint.setColor(0xffdb5d24); canvas.drawCircle(position[0], position[1],
            dp(7f), paint);
        String hour = zone == null ? UiStrings.t("Hora local: zona horaria no disponible") :
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                .format(ZonedDateTime.now(zone));
        float width = Math.min(dp(360f), getWidth() - dp(16f));
        float height = dp(116f);
        // Centres the card over the point but clamps it 8dp inside both edges; e.g. a point at x
        // 20 with width 360 gives left 8.
        float left = Math.max(dp(8f), Math.min(position[0] - width / 2f,
            getWidth() - width - dp(8f)));
        // Prefers a spot 16dp above the marker, but never higher than 32dp from the top nor lower
        // than 30dp above the bottom.
        float top = Math.max(dp(32f), Math.min(position[1] - height - dp(16f),
            getHeight() - height - dp(30f)));
        paint.setColor(0xf50a1421);
        canvas.drawRoundRect(new RectF(left, top, left + width, top + height),
            dp(10f), dp(10f), paint);
        String[] lines = {place,
            String.format(Locale.US, "%.6f, %.6f", selectedLat, selectedLon),
            hour,
            zone == null ? UiStrings.t("Zona horaria: consultando / sin respuesta") : zone.getId(),
            travel.mapCooldown(selectedLat, selectedLon)};
        // Each line is ellipsized to the card width minus padding, with baselines 21dp apart
        // starting 20dp in; the place name gets its own colour.
        for (int i = 0; i < lines.length; i++) {
            textPaint.setTextSize(dp(12f));
            text(canvas, TextUtils.ellipsize(lines[i], textPaint,
                width - dp(20f), TextUtils.TruncateAt.END).toString(),
                left + dp(10f), top + dp(20f + i * 21f),
                i == 0 ? 0xff5fe0b7 : 0xffebf4fa);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parent containers from taking over the drag; this is released on up or
                // cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = lastX = event.getX(); downY = lastY = event.getY();
                dragged = false; break;
            case MotionEvent.ACTION_MOVE:
                // Only movement beyond the system touch slop turns the gesture into a pan.
                if (Math.hypot(event.getX() - downX, event.getY() - downY) >
                        ViewConfiguration.get(getContext()) .getScaledTouchSlop())
                    dragged = true;
                // Shifts the centre by the pixel delta since the last event, converted to tile
                // units, so the map follows the finger; moves with more than one finger do not
                // pan.
                if (ready && dragged && event.getPointerCount() == 1) {
                    centerLon = MapProjection.longitude(
                        MapProjection.x(centerLon, zoom) -
                            (event.getX() - lastX) / tileSize(), zoom);
                    centerLat = MapProjection.latitude(
                        MapProjection.y(centerLat, zoom) -
                            (event.getY() - lastY) / tileSize(), zoom);
                    invalidate();
                }
                lastX = event.getX(); lastY = event.getY(); break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger makes the gesture a non-tap, so lifting it never selects.
                dragged = true; break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continues the pan from a finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining); lastY = event.getY(remaining); break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (ready && !dragged) {
                    performClick();
                    // Converts the tap's offset from the view centre into tile units around the
                    // centre and back to coordinates, the inverse of point without the wrap.
                    selectedLon = MapProjection.longitude(
                        MapProjection.x(centerLon, zoom) +
                        (event.getX() - getWidth() / 2.0) / tileSize(), zoom);
                    selectedLat = MapProjection.latitude(
                        MapProjection.y(centerLat, zoom) +
                        (event.getY() - getHeight() / 2.0) / tileSize(), zoom);
                    place = UiStrings.t("Buscando nombre…"); zone = null;
                    target.select(selectedLat, selectedLon);
                    // Results of an older selection or after detaching are ignored.
                    int version = ++selectionVersion;
                    // Copies the selection so the delayed lookup and its callback use this tap's
                    // coordinates even if a later tap changes the fields.
                    double latitude = selectedLat;
                    double longitude = selectedLon;
                    // Cancels a lookup still waiting out its 500 ms delay, so rapid taps send only
                    // the last query.
                    if (lookup != null) removeCallbacks(lookup);
                    postDelayed(lookup = () -> PlaceDetails.lookup(getContext(), latitude,
                        longitude, (name, value) -> {
                            if (!attached || version != selectionVersion) return;
                            place = name; zone = value;
                            setContentDescription(String.format(Locale.US,
                                UiStrings.t("Destino %.6f, %.6f. %s. %s"),
                                latitude, longitude, name,
                                travel.cooldown(latitude, longitude)));
                            invalidate();
                        }), 500);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false); break;
        }
        return true;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        // Bumping the version discards any lookup already in flight.
        selectionVersion++;
        if (lookup != null) removeCallbacks(lookup);
        tiles.close();
        super.onDetachedFromWindow();
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
