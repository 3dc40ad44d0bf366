/*
 * Builds a snapshot of whichever route is running and exchanges commands and acknowledgements with
 * a HUD renderer over a text protocol. snapshot() checks the Max, raid, Rocket, gym and feed
 * routes in that fixed priority before falling back to the general journey. It fills a View with
 * title, progress, remaining distance and a status that carries a waiting timer. bind() and
 * command() advance serial; ack() accepts geometry only for the current serial, and displayed()
 * counts the HUD as shown only while that ack is recent. action() and control() turn a pause or
 * stop press into the running route's own calls.
 */
package app.ixtarex;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class RouteHud {
  private static final boolean NATIVE_HUD = false;
  /**
   * Plain data read out of the active route. kind is the route family as set in snapshot(), and
   * points holds the targets in plan order.
   */
  static final class View {
    int kind;
    String title = "";
    String name = "";
    String status = "";
    String key = "";
    int index;
    int total;
    boolean paused;
    boolean waiting;
    double progress;
    double left;
    final List<double[]> points = new ArrayList<>();
  }

  /**
   * Written by visibility() without the class lock, so volatile makes the latest value visible to
   * displayed().
   */
  private static volatile boolean allowed;
  private static boolean protocol;
  /**
   * Numbers the current HUD layout. It is bumped whenever the renderer must redraw, so
   * acknowledgements for an older layout no longer match.
   */
  private static long serial = 1;
  /**
   * Serial the renderer last confirmed as visible, or 0 when there is none.
   */
  private static long ackSerial;
  private static long ackAt;
  /**
   * Eight values scaled to 0..1, taken from the latest accepted acknowledgement.
   */
  private static float[] bounds = new float[8];
  private static String key = "";
  private static String cachedOwner = "";
  private static View cached;
  private static long cachedAt;

  /**
   * Identity of the current waiting state and the moment it began; the waiting timer restarts
   * whenever this key changes.
   */
  private static String waitingKey = "";
  private static long waitingSince;

  static boolean enabled(Context c) {
    return FeedStore.prefs(c).getBoolean("route_hud_enabled", true);
  }

  synchronized static void setEnabled(Context c, boolean enabled) {
    FeedStore.prefs(c).edit().putBoolean("route_hud_enabled", enabled).apply();
    cached = null;
    cachedAt = 0;
    ackSerial = 0;
  }

  /**
   * Resets acknowledgement state for a new connection; the serial bump makes any late ack for the
   * old layout fail the check in ack().
   */
  synchronized static void bind(boolean activeProtocol) {
    protocol = activeProtocol;
    ackSerial = 0;
    ackAt = 0;
    key = "";
    serial++;
  }

  static void visibility(boolean visible) {
    allowed = visible;
  }

  /**
   * Expects 12 fields: p[2] is the serial, p[3] a visibility flag, and p[4..11] eight coordinates
   * in millionths, so 250000 becomes 0.25. Every field is parsed before the serial check, so a
   * malformed stale ack still throws.
   */
  synchronized static void ack(String[] p) throws IOException {
    if (p.length != 12) throw new IOException("Route HUD geometry");
    long got = CaptureProtocol.number(p[2], 0, Long.MAX_VALUE);
    boolean visible = CaptureProtocol.number(p[3], 0, 1) == 1;
    float[] next = new float[8];
    for (int i = 0; i < next.length; i++)
      next[i] = CaptureProtocol.number(p[4 + i], 0, 1_000_000) / 1_000_000f;
    if (got != serial) return;
    bounds = next;
    // An ack that reports the HUD hidden clears ackSerial, so displayed() returns 0.
    ackSerial = visible ? got : 0;
    ackAt = SystemClock.elapsedRealtime();
  }

  /**
   * Returns a copy, so callers cannot change the stored bounds.
   */
  synchronized static float[] hitBounds() {
    return bounds.clone();
  }

  /**
   * Gives the serial only while a protocol is bound, visibility is allowed and the current serial
   * was acked visible within 1.5 s. Example: an ack at 10000 ms queried at 11600 ms gives 0.
   */
  synchronized static long displayed() {
    return protocol && allowed && ackSerial == serial
        && SystemClock.elapsedRealtime() - ackAt < 1500
        ? serial : 0;
  }

  /**
   * Invalid coordinates are skipped, while the caller's counter still advances. The current name
   * comes from the target whose plan position equals v.index.
   */
  private static void point(View v, String name, double lat, double lon, int position) {
    if (!TravelMath.valid(lat, lon)) return;
    v.points.add(new double[] { lat, lon });
    if (position == v.index) v.name = name;
  }

  static View snapshot(Context c) {
    // The owner is read first and compared again near the end, so a snapshot built across an
    // account switch is discarded.
    String owner = GameAccount.snapshot().key;
    if (owner.isEmpty()) return null;
    View view = new View();
    if (MaxRoute.active()) {
      synchronized (MaxRoute.class) {
        if (!MaxRoute.hudOwned()) return null;
        view.kind = 5;
        view.title = "Ruta de Combates Max";
        // Route progress counts from 1 while index counts from 0, clamped at 0; for example,
        // progress 3 gives index 2.
        view.index = Math.max(0, MaxRoute.progress() - 1);
        view.total = MaxRoute.count();
        view.paused = MaxRoute.paused();
        view.status = MaxRoute.status();
        view.waiting = MaxRoute.waiting();
        int i = 0;
        for (MaxRoute.Target target : MaxRoute.plan(c)) {
          // Only the first total entries of the plan become points.
          if (i >= view.total) break;
          point(view, target.name, target.lat, target.lon, i++);
        }
      }
    } else if (RaidRoute.active()) {
      synchronized (RaidRoute.class) {
        if (!RaidRoute.hudOwned()) return null;
        view.kind = 4;
        view.title = "Ruta de incursiones";
        view.index = Math.max(0, RaidRoute.progress() - 1);
        view.total = RaidRoute.count();
        view.paused = RaidRoute.paused();
        view.status = RaidRoute.status();
        view.waiting = RaidRoute.waiting();
        int i = 0;
        for (RaidRoute.Target target : RaidRoute.plan(c)) {
          if (i >= view.total) break;
          point(view, target.name, target.lat, target.lon, i++);
        }
      }
    } else if (RocketRoute.active()) {
      synchronized (RocketRoute.class) {
        if (!RocketRoute.hudOwned()) return null;
        view.kind = 3;
        view.title = "Ruta GO Rocket";
        view.index = Math.max(0, RocketRoute.progress() - 1);
        view.total = RocketRoute.count();
        view.paused = RocketRoute.paused();
        view.status = RocketRoute.status();
        view.waiting = RocketRoute.waiting();
        int i = 0;
        for (RocketRoute.Target target : RocketRoute.plan(c)) {
          if (i >= view.total) break;
          point(view, target.name, target.lat, target.lon, i++);
        }
      }
    } else if (PrivateGymRoute.active()) {
      synchronized (PrivateGymRoute.class) {
        if (!PrivateGymRoute.hudOwned()) return null;
        view.kind = 6;
        view.title = "Ruta de gimnasios";
        view.index = Math.max(0, PrivateGymRoute.progress() - 1);
        view.total = PrivateGymRoute.count();
        view.paused = PrivateGymRoute.paused();
        view.status = PrivateGymRoute.status();
        // The gym route counts as waiting only while neither walking nor attacking.
        view.waiting = !NativeGpsService.walking && !PrivateGymRoute.attack();
        int i = 0;
        for (PrivateGymRoute.Target target : PrivateGymRoute.plan(c)) {
          if (i >= view.total) break;
          point(view, target.name, target.lat, target.lon, i++);
        }
      }
    } else if (FeedRoute.active()) {
      synchronized (FeedRoute.class) {
        if (!FeedRoute.hudOwned()) return null;
        view.kind = 7;
        view.title = "Ruta de feed";
        view.paused = FeedRoute.paused();
        view.status = FeedRoute.status();
        view.waiting = !NativeGpsService.walking;
        // The feed route sets no index, so it stays 0 and the remaining distance covers every
        // target. name comes from the entry that is the same object as the current target.
        FeedRoute.Target current = FeedRoute.target();
        List<FeedRoute.Target> targets = FeedRoute.targets();
        view.total = targets.size();
        int i = 0;
        for (FeedRoute.Target target : targets) {
          String name = target.row.optString("name", SpeciesNames.get(c, target.species));
          point(view, name, target.lat, target.lon, i++);
          if (target == current)
            view.name = target.row.optString("name", SpeciesNames.get(c, target.species));
        }
      }
    } else {
      // The general journey supplies its own progress and remaining distance; official routes get
      // kind 2 and the others kind 1.
      RouteJourneyCard.Snapshot route = RouteJourneyCard.snapshot(c);
      if (route == null || route.done) return null;
      view.kind = route.official ? 2 : 1;
      view.title = route.official ? "Ruta oficial" : "Recorrido";
      view.name = route.name;
      view.status = UiStrings.t(route.status);
      view.paused = route.paused;
      view.waiting = !NativeGpsService.walking;
      view.progress = route.progress;
      view.left = route.left;
      if (route.points != null) view.points.addAll(route.points);
    }
    if (!owner.equals(GameAccount.snapshot().key)) return null;
    if (view.kind >= 3) {
      // Remaining distance runs from the current position through every point still ahead.
      if (view.points.isEmpty()) view.name = UiStrings.t("Esperando destinos");
      else {
        // Example: standing at A with targets B and C still ahead, left = AB + BC.
        double px = NativeGpsService.latitude, py = NativeGpsService.longitude;
        for (int i = view.index; i < view.points.size(); i++) {
          double[] p = view.points.get(i);
          view.left += TravelMath.metres(px, py, p[0], p[1]);
          px = p[0]; py = p[1];
        }
      }
      // Example: index 2 of 8 targets gives progress 0.25.
      view.progress = view.total > 0 ? (double) view.index / view.total : 0;
    }
    // Identifies what the HUD shows; action() compares it against the stored key, so a press only
    // takes effect if the shown route has not changed.
    view.key = owner + ":" + view.kind + ":" + view.name + ":" + view.index
        + ":" + view.total;
    // A frozen remote position must not read as a live distance.
    if (!OfficialRoute.locationFresh()) view.left = -1;
    // The key is empty when not waiting or when paused, so pausing or resuming resets the timer;
    // including the status means a status change restarts it too.
    String nextKey = view.waiting && !view.paused ? view.key + ":" + view.status : "";
    long now = SystemClock.elapsedRealtime();
    synchronized (RouteHud.class) {
      if (!nextKey.equals(waitingKey)) {
        waitingKey = nextKey;
        waitingSince = now;
      }
      // Example: waiting for 125000 ms gives 125 seconds, shown as "2:05".
      long sec = Math.max(0, (now - waitingSince) / 1000);
      String label = UiStrings.t(view.paused ? "En pausa"
          : view.waiting ? "Esperando" : "En curso");
      if (view.waiting && !view.paused)
        label += " \u00b7 " + String.format(Locale.getDefault(),
            "%d:%02d", sec / 60, sec % 60);
      // The final status is the state label, followed by the route's own status after a middle
      // dot.
      view.status = label + (view.status.isEmpty() ? "" : " \u00b7 " + view.status);
    }
    return view;
  }

  /**
   * Returns null when no protocol is bound. Clearing a set key bumps serial and drops the ack, so
   * displayed() gives 0 until the renderer confirms the new serial. The line holds the nonce and
   * serial, then "-" and zeros, then six labels encoded with GameNotices.encode, then the shape.
   */
  synchronized static String command(Context c, String nonce, boolean automationReady, String hudOwner) {
    if (!protocol) return null;
    SystemClock.elapsedRealtime();
    cached = null;
    cachedAt = 0;
    if (!key.equals("")) {
      key = "";
      serial++;
      ackSerial = 0;
    }
    StringBuilder cmd = new StringBuilder("ROUTEHUD ").append(nonce).append(' ')
        .append(serial).append(' ').append("-").append(' ').append(0).append(' ').append(0)
        .append(' ').append(0L);
    for (String label : new String[] { "", "", "", "", UiStrings.t("Pausar"),
        UiStrings.t("Detener") })
      cmd.append(' ').append(GameNotices.encode(label, 120));
    // shape is a flat list of x,y values; each pair is written as "x,y" and pairs are joined by
    // ';', so {3,4,5,6} becomes "3,4;5,6", and an empty shape becomes "-".
    int[] shape = RouteHudGeometry.project(Collections.emptyList(), 32);
    cmd.append(' ');
    if (shape.length == 0) cmd.append('-');
    for (int i = 0; i < shape.length; i += 2)
      cmd.append(i > 0 ? ";" : "").append(shape[i]).append(',').append(shape[i + 1]);
    return cmd.toString();
  }


  /**
   * Acts only when button equals the serial now displayed and the key captured with it still
   * matches a fresh snapshot. The HUD must also be enabled, the map visible and the panel closed.
   * The press then pauses, resumes or stops the active route.
   */
  static void action(Context c, long button, boolean stop) {
    String route;
    synchronized (RouteHud.class) {
      if (button != displayed()) return;
      route = key;
    }
    View view = snapshot(c);
    if (!enabled(c) || view == null || !route.equals(view.key)
        || !CaptureBridge.mapVisible() || OverlayService.panelOpen) return;
    String message = null;
    switch (view.kind) {
      // The official route pauses and resumes through AutoRouteDriver but stops through
      // NativeGpsService.
      case 2:
        if (stop) NativeGpsService.stopJourney(c);
        else if (view.paused) AutoRouteDriver.resume(c);
        else AutoRouteDriver.stop(c);
        break;
      case 3:
        if (stop) RocketRoute.stop();
        else if (view.paused) message = RocketRoute.resume();
        else RocketRoute.pause("Pausado por ti");
        break;
      case 4:
        if (stop) RaidRoute.stop();
        else if (view.paused) message = RaidRoute.resume();
        else RaidRoute.pause("Pausado por ti");
        break;
      case 5:
        if (stop) MaxRoute.stop();
        else if (view.paused) message = MaxRoute.resume();
        else MaxRoute.pause("Pausado por ti");
        break;
      case 6:
        if (stop) PrivateGymRoute.stop(c);
        else if (view.paused) message = PrivateGymRoute.resume();
        else PrivateGymRoute.pause("Pausado por ti");
        break;
      case 7:
        if (stop) FeedRoute.stop();
        else if (view.paused) message = FeedRoute.resume();
        else FeedRoute.pause("Pausado por ti");
        break;
      default:
        if (stop) NativeGpsService.stopJourney(c);
        else if (view.paused) NativeGpsService.resumeJourney(c);
        else NativeGpsService.pause(c);
        break;
    }
    // Dropping ackSerial hides the HUD until the renderer confirms again after the state change.
    synchronized (RouteHud.class) {
      cachedAt = 0;
      ackSerial = 0;
    }
    // A resume may return a message, which is shown after the route call finishes.
    if (message != null) OverlayService.feedback(c, message);
  }

  /**
   * Runs the same pause, resume and stop dispatch as action(), but without the button serial and
   * key checks.
   */
  static void control(Context c, boolean stop) {
    View view = snapshot(c);
    if (!enabled(c) || view == null || !CaptureBridge.mapVisible() || OverlayService.panelOpen)
      return;
    String message = null;
    switch (view.kind) {
      case 2:
        if (stop) NativeGpsService.stopJourney(c);
        else if (view.paused) AutoRouteDriver.resume(c);
        else AutoRouteDriver.stop(c);
        break;
      case 3:
        if (stop) RocketRoute.stop();
        else if (view.paused) message = RocketRoute.resume();
        else RocketRoute.pause("Pausado por ti");
        break;
      case 4:
        if (stop) RaidRoute.stop();
        else if (view.paused) message = RaidRoute.resume();
        else RaidRoute.pause("Pausado por ti");
        break;
      case 5:
        if (stop) MaxRoute.stop();
        else if (view.paused) message = MaxRoute.resume();
        else MaxRoute.pause("Pausado por ti");
        break;
      case 6:
        if (stop) PrivateGymRoute.stop(c);
        else if (view.paused) message = PrivateGymRoute.resume();
        else PrivateGymRoute.pause("Pausado por ti");
        break;
      case 7:
        if (stop) FeedRoute.stop();
        else if (view.paused) message = FeedRoute.resume();
        else FeedRoute.pause("Pausado por ti");
        break;
      default:
        if (stop) NativeGpsService.stopJourney(c);
        else if (view.paused) NativeGpsService.resumeJourney(c);
        else NativeGpsService.pause(c);
        break;
    }
    synchronized (RouteHud.class) {
      cachedAt = 0;
      ackSerial = 0;
    }
    if (message != null) OverlayService.feedback(c, message);
  }
}
