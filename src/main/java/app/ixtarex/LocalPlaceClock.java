/*
 * Shows the current local time at a fixed latitude and longitude, starting from a cached zone and
 * replacing it once an asynchronous lookup answers. While attached, a self-posting task redraws
 * the text just after each minute boundary. Detaching clears the flag and cancels the task.
 */
package app.ixtarex;

import android.content.Context;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

/** Hora local de una posición, actualizada cada minuto. */
final class LocalPlaceClock extends TextView {
  private final double lat, lon;
  private String zone;
  private boolean attached;
  private final Runnable tick = new Runnable() { @Override public void run() {
    if (!attached) return;
    update();
    // Waits until the next whole minute, but at least 500 ms: at 59,800 ms past the minute the
    // wait would be 200 ms and becomes 500.
    postDelayed(this, Math.max(500L, 60000L - System.currentTimeMillis() % 60000L));
  } };

  LocalPlaceClock(Context context, double latitude, double longitude) {
    super(context); lat = latitude; lon = longitude; zone = PlaceTimeCache.cached(context, lat, lon);
    setTextColor(0xFF63DFBE); setTextSize(14); setPadding(0, Math.round(4 * context.getResources().getDisplayMetrics().density), 0, 0);
    update();
  }
  private void update() {
    // Assumes zone is never null; an empty zone shows the pending text instead of a time.
    setText(zone.isEmpty() ? UiStrings.t("Hora local pendiente") : HotspotTime.clock(zone, new Locale(UiStrings.language()), System.currentTimeMillis()));
  }
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow(); attached = true; WeakReference<LocalPlaceClock> ref = new WeakReference<>(this);
    // The weak reference lets a late answer find a collected or detached view and do nothing.
    PlaceTimeCache.resolve(getContext(), lat, lon, value -> { LocalPlaceClock clock = ref.get(); if (clock != null && clock.attached) { clock.zone = value; clock.update(); } });
    update(); postDelayed(tick, Math.max(500L, 60000L - System.currentTimeMillis() % 60000L));
  }
  @Override
  protected void onDetachedFromWindow() { attached = false; removeCallbacks(tick); super.onDetachedFromWindow(); }
}
