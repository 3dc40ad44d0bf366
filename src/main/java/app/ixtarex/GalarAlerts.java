/*
 * Shows one floating card for a detected Galar bird, pauses every automatic route and GPS walking,
 * and lets the user ask the bridge to open the encounter. All state is static: bird, owner and
 * seenAt describe the current alert, card, detail and open are its views, openingAt marks a
 * pending open request, and ready records the last account and bird id. accept() validates and
 * deduplicates alerts on the main looper and then calls tick(). tick() must keep being called to
 * refresh the button and detail text and to hide the card when conditions fail. openResult()
 * reports how a pending open ended.
 */
package app.ixtarex;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

final class GalarAlerts {
  /**
   * accept() and clear() post their work through this main-looper handler.
   */
  private static final Handler main = new Handler(Looper.getMainLooper());
  private static GalarAlert bird; private static AccountSession.Snapshot owner;
  private static String renderedLanguage = "";
  private static boolean sample; private static LinearLayout card;
  private static WindowManager windows; private static TextView detail; private static Button open;
  /**
   * ready is volatile because readyId reads it without going through the main handler.
   */
  private static volatile Ready ready; private static long seenAt;
  private static long openingAt;
  /**
   * Returns the ready bird id only for an accepted account whose generation and key both match the
   * account stored with it; otherwise it returns "0".
   */
  static String readyId(AccountSession.Snapshot account) {
    Ready current = ready;
    return account != null && current != null && GameAccount.accepts(account)
        && account.generation == current.account.generation
        && account.key.equals(current.account.key) ? current.id : "0";
  }

  static void accept(Context context, String sessionHex, long sessionToken,
      GalarAlert next, long sent) {
    main.post(() -> {
      // A failed session match and any exception thrown by the check both drop the alert.
      try { if (!GameAccount.matchesIdHex(sessionHex, sessionToken, sent)) return; }
      catch (Exception ex) { return; }
      AccountSession.Snapshot account = GameAccount.snapshot();
      if (next == null || !(GalarAlert.enabled(context) || GalarAlert.autocatch(context))
          || !GameVisibility.visible(context) || !CaptureBridge.mapVisible()) return;
      String alertKey = GalarAlertPolicy.key(account.key, next.id);
      if (alertKey.isEmpty()) return;
      // The same bird for the same account is already shown, so only its last-seen time is
      // refreshed, extending the 15 s window in tick().
      if (!sample && bird != null && owner != null && GalarAlertPolicy.key(owner.key, bird.id).equals(alertKey)) {
        seenAt = sent;
        return;
      }
      LinkedHashSet<String> known = new LinkedHashSet<>(FeedStore.prefs(context)
          .getStringSet("galar_alert_seen", Collections.emptySet()));
      // A repeated alert continues only when autocatch is on and this id is not already ready. In
      // that case routes are paused and ready is updated, but no new card or sound follows.
      boolean fresh = GalarAlertPolicy.remember(known, account.key, next.id);
      if (!fresh && (!GalarAlert.autocatch(context) || next.id.equals(readyId(account)))) return;
      while (known.size() > 2048) known.remove(known.iterator().next());
      FeedStore.prefs(context).edit().putStringSet("galar_alert_seen", known).apply();
      ShinySearch.pause("Ave de Galar detectada · búsqueda pausada");
      PrivateGymRoute.pause("Ave de Galar detectada · ruta pausada");
      MaxRoute.pause("Ave de Galar detectada · ruta pausada");
      RaidRoute.pause("Ave de Galar detectada · ruta pausada");
      RocketRoute.pause("Ave de Galar detectada · ruta pausada");
      FeedRoute.pause("Ave de Galar detectada · ruta pausada");
      AutoRouteDriver.stop(context);
      if (NativeGpsService.running) NativeGpsService.pause(context);
      // ready is set before the fresh check, so readyId reports this bird even when no card is
      // shown.
      ready = new Ready(account, next.id);
      if (!fresh) return;
      // Clears the previous card and any pending open before the new bird replaces it.
      clear();
      bird = next;
      owner = account;
      seenAt = sent;
      if (GalarAlert.enabled(context))
        PokemonSounds.confirmed(context, 1, sessionHex, next.id);
      tick(context, true);
      Log.i("IxtarexGalar", "ALERT_NEW species=" + next.species);
    });
  }

  /**
   * Sample mode shows the card with no real alert: tick() skips its account and connection checks
   * and keeps the open button disabled.
   */
  static void preview(Context context) {
    clear();
    sample = true;
    bird = GalarAlert.parse("1,144");
    owner = GameAccount.snapshot();
    seenAt = SystemClock.elapsedRealtime();
    tick(context, true);
  }

  /**
   * Ignored unless an open is pending and result is at least 2. A result of 2 clears the whole
   * alert; any higher result ends the pending open, and 3 also zeroes seenAt so the card then
   * reads as unavailable.
   */
  static void openResult(Context context, int result) {
    if (openingAt == 0L || result < 2) return;
    if (result == 2) { clear(); return; }
    openingAt = 0L;
    CaptureBridge.cancelGalarOpen();
    if (result == 3) seenAt = 0L;
    Toast.makeText(context, UiStrings.t(result == 3
        ? "El ave ya no está disponible en el mapa." : "Espera a que termine la acción actual"),
        Toast.LENGTH_SHORT).show();
  }

  static boolean showing() { return card != null; }
  static void clear() {
    // Calls made off the main looper are reposted, so view removal and state resets happen on the
    // main thread.
    if (Looper.myLooper() != Looper.getMainLooper()) { main.post(GalarAlerts::clear); return; }
    remove(); bird = null; owner = null; sample = false; openingAt = 0L; GalarSound.stop();
    CaptureBridge.cancelGalarOpen();
  }
  private static void remove() {
    // Failures from removing the view are swallowed, and card is nulled anyway so the next tick()
    // can build a new one.
    if (card != null && windows != null) try { windows.removeViewImmediate(card); } catch (RuntimeException ignored) {}
    card = null;
  }

  static void tick(Context context, boolean canShow) {
    if (bird == null) return;
    // A real alert is dropped entirely when alerts are disabled, its owner is no longer accepted
    // or the bridge is disconnected.
    if (!sample && (!GalarAlert.enabled(context) || !GameAccount.accepts(owner)
        || !CaptureBridge.connected())) { clear(); return; }
    // When the card cannot be shown, it is removed but bird stays set, so a later tick() can
    // rebuild it; a pending open is cancelled because its result could not be displayed.
    if (!canShow || !GameVisibility.visible(context) || !Settings.canDrawOverlays(context)
        || !context.getSystemService(PowerManager.class).isInteractive()
        || context.getSystemService(KeyguardManager.class).isKeyguardLocked()
        || (!sample && !CaptureBridge.mapVisible())) {
      remove(); GalarSound.stop();
      if (openingAt > 0L) { openingAt = 0L; CaptureBridge.cancelGalarOpen(); } return;
    }
    // An open request that got no answer within 6 s is given up
    if (openingAt > 0L && !sample && SystemClock.elapsedRealtime() - openingAt > 6000L) { openingAt = 0L; CaptureBridge.cancelGalarOpen(); }
    // A card built for another UI language is discarded and rebuilt with fresh strings.
    if (card != null && !renderedLanguage.equals(UiStrings.language())) remove();
    if (card == null) create(context);
    // create() leaves card null when adding the window fails, so nothing can be updated this tick.
    if (card == null) return;
    // Example: with seenAt at 100000 ms, near holds at an elapsed time of 114999 and ends at
    // 115000.
    boolean near = sample || SystemClock.elapsedRealtime() - seenAt < 15000L;
    // Opening needs a real alert that was seen recently, no open already pending and a bridge that
    // reports it is ready.
    boolean available = !sample && near && openingAt == 0L && CaptureBridge.galarOpenReady();
    open.setEnabled(available); open.setAlpha(open.isEnabled() ? 1f : .45f);
    detail.setText(UiStrings.t(sample ? "Vista previa · no hay una aparición real"
        : openingAt > 0L ? "Abriendo encuentro…" : near
            ? "Caminata en pausa. Reanúdala cuando termines."
            : "El ave ya no está disponible en el mapa."));
  }

  private static int dp(Context context, int value) {
    // Example: a density of 2.75 turns 20 dp into 55 px.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  private static TextView text(Context context, String value, int size, int color, boolean bold) {
    TextView view = new TextView(context);
    view.setText(UiStrings.t(value));
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    if (bold) view.setTypeface(null, Typeface.BOLD);
    return view;
  }

  /**
   * Also assigns the shared detail and open fields that tick() updates, so tick() must only touch
   * them after card is non-null.
   */
  private static void create(Context context) {
    windows = context.getSystemService(WindowManager.class);
    renderedLanguage = UiStrings.language();
    card = new LinearLayout(context);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(context, 20), dp(context, 18), dp(context, 20), dp(context, 16));
    GradientDrawable background = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR, new int[]{0xFF382647, 0xFF101F31});
    background.setCornerRadius(dp(context, 26));
    background.setStroke(dp(context, 2), 0xFFC5A4EF);
    card.setBackground(background);
    card.setElevation(dp(context, 12));
    card.addView(text(context, sample ? "Vista previa" : "¡Ave de Galar!", 14,
        0xFFD6BBFF, true), new LinearLayout.LayoutParams(-1, -2));
    ImageView image = new ImageView(context);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setContentDescription(bird.name());
    // Species 144 picks the articuno image, 145 picks zapdos and any other value picks moltres; a
    // missing asset or failed decode leaves the image empty.
    try (InputStream input = context.getAssets().open("galar/" + (bird.species == 144
        ? "articuno" : bird.species == 145 ? "zapdos" : "moltres") + ".png")) {
      image.setImageBitmap(BitmapFactory.decodeStream(input));
    } catch (Exception ignored) {}
    card.addView(image, new LinearLayout.LayoutParams(-1, dp(context, 146)));
    card.addView(text(context, bird.name(), 23, 0xFFF4F0FF, true),
        new LinearLayout.LayoutParams(-1, -2));
    detail = text(context, "", 13, 0xFFB9C8DA, false);
    detail.setPadding(0, dp(context, 10), 0, dp(context, 14));
    card.addView(detail, new LinearLayout.LayoutParams(-1, -2));
    // A successful open request records its start time and calls tick() again right away, so the
    // button disables and the detail shows the opening text.
    open = button(context, "Abrir encuentro", 0xFF5FE0B7, 0xFF082420, () -> {
      if (sample || bird == null || !GameAccount.accepts(owner)) return;
      if (CaptureBridge.openGalar(bird, owner)) {
        openingAt = SystemClock.elapsedRealtime();
        tick(context, true);
      } else Toast.makeText(context,
          UiStrings.t("Espera a que termine la acción actual"),
          Toast.LENGTH_SHORT).show();
    });
    card.addView(open, new LinearLayout.LayoutParams(-1, dp(context, 48)));
    LinearLayout.LayoutParams close = new LinearLayout.LayoutParams(-1, dp(context, 46));
    close.topMargin = dp(context, 8);
    card.addView(button(context, "Cerrar aviso", 0xFF25374B, 0xFFE1EAF4, GalarAlerts::clear), close);
    Point size = new Point();
    windows.getDefaultDisplay().getSize(size);
    // Width is the smaller of 340 dp and the screen width minus 32 dp; at density 2 on a 600 px
    // screen that is min(680, 536) = 536 px.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        Math.min(dp(context, 340), size.x - dp(context, 32)), WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.CENTER;
    params.setTitle("Ixtarex · Galar");
    try { windows.addView(card, params); } catch (RuntimeException failed) { card = null; }
  }

  private static Button button(Context context, String value, int background, int color,
      Runnable action) {
    Button button = new Button(context);
    button.setText(UiStrings.t(value));
    button.setTextSize(14); button.setAllCaps(false);
    button.setTypeface(null, Typeface.BOLD);
    button.setTextColor(color);
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(background); shape.setCornerRadius(dp(context, 14));
    button.setBackground(shape);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /**
   * Pairs a bird id with the account snapshot it was detected for, so readyId can check both
   * generation and key.
   */
  private static final class Ready {
    final AccountSession.Snapshot account;
    final String id;
    Ready(AccountSession.Snapshot account, String id) { this.account = account; this.id = id; }
  }
}
