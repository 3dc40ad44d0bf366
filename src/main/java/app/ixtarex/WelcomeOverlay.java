/*
 * Shows a floating welcome card over other apps for the signed-in account, reporting the starting
 * spot and the account's cooldown, and records the dismissal through WelcomeSetup. The owner calls
 * tick repeatedly. tick decides whether the card should exist, rebuilds it when the preview mode,
 * UI language or account changes, and refreshes its contents at most once per second. create
 * builds the view tree once and keeps the five text views that refresh rewrites later. Both
 * buttons go through finish, which clears the pending flag before closing, so later ticks do not
 * recreate the card.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class WelcomeOverlay {
    private static final int INK = 0xffedf6fa, MUTED = 0xffa7bfce, MINT = 0xff5fe0b7,
        NAVY = 0xff0b1928;
    private final Context context;
    private final WindowManager windows;
    /**
     * Runs after dismissal only when the user chooses to change location.
     */
    private final Runnable openMap;
    /**
     * This is null whenever the card is not attached, because close and a failed create both clear
     * it.
     */
    private ScrollView window;
    private TextView place, area, clock, clockTitle, clockDetail;
    /**
     * Holds the elapsedRealtime deadline for the next refresh; close resets it to zero so a newly
     * built card refreshes on its first tick.
     */
    private long nextRefresh;
    /**
     * Together with language and owner, this records what the current card was built for, so tick
     * can detect when the card must be rebuilt.
     */
    private boolean preview;
    private String language = "", owner = "";

    WelcomeOverlay(Context context, Runnable openMap) {
        this.context = context;
        this.windows = context.getSystemService(WindowManager.class);
        this.openMap = openMap;
    }

    /**
     * Keeps the card only while the map is active and visible, an account key exists, and either a
     * preview or a real welcome is pending; a pending preview decides the mode when both flags are
     * set.
     */
    void tick(boolean mapActive) {
        boolean demo = WelcomeSetup.previewPending(context);
        if (!mapActive || !CaptureBridge.mapVisible() || GameAccount.snapshot().key.isEmpty()
            || (!demo && !WelcomeSetup.pending(context))) { close(); return; }
        String account = GameAccount.snapshot().key;
        // A language change forces a rebuild because every label is translated only once, in
        // create.
        if (window != null && (preview != demo || !language.equals(UiStrings.language())
            || !owner.equals(account))) close();
        if (window == null) {
            preview = demo; owner = account; create();
        }
        // For example, a tick at 5,000 ms refreshes and moves the deadline to 6,000 ms, so ticks
        // at 5,400 and 5,900 leave the texts alone.
        if (window != null && SystemClock.elapsedRealtime() >= nextRefresh) {
            nextRefresh = SystemClock.elapsedRealtime() + 1_000; refresh();
        }
    }

    boolean showing() { return window != null; }

    void close() {
        // Removal can throw if the view is already detached; the exception is swallowed so that
        // the state below is always reset.
        if (window != null) try { windows.removeViewImmediate(window); }
        catch (RuntimeException ignored) {}
        window = null; nextRefresh = 0;
    }

    /**
     * Converts dp to pixels with rounding; for example, 24 dp at density 2.75 gives 66.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color); value.setCornerRadius(dp(radius)); return value;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        // Labels are translated here, at build time, which is why tick rebuilds the card when the
        // language changes.
        view.setText(UiStrings.t(value)); view.setTextColor(color); view.setTextSize(size);
        view.setIncludeFontPadding(false); view.setLineSpacing(dp(2), 1f);
        if (bold) view.setTypeface(null, Typeface.BOLD); return view;
    }

    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp); parent.addView(child, params);
    }

    private ImageView icon(int kind, int color) {
        ImageView view = new ImageView(context);
        view.setImageDrawable(new PanelIcon(kind, dp(24), color));
        view.setPadding(dp(10), dp(10), dp(10), dp(10));
        view.setBackground(background(0xff244a47, 14)); return view;
    }

    private Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(context);
        button.setText(UiStrings.t(label)); button.setAllCaps(false);
        button.setTextSize(15); button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(primary ? NAVY : INK); button.setStateListAnimator(null);
        // Clearing the tint list and the state animator stops the theme from tinting the custom
        // rounded background or adding press elevation.
        button.setBackgroundTintList(null);
        GradientDrawable shape = background(primary ? MINT : 0xff1b3142, 15);
        if (!primary) shape.setStroke(dp(1), 0xff385368);
        button.setBackground(shape); button.setMinHeight(dp(50));
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setOnClickListener(value -> action.run()); return button;
    }

    /**
     * Clears only the flag for the current mode, and does so before close, so a preview dismissal
     * leaves a real pending welcome in place.
     */
    private void finish(boolean opensMap) {
        WelcomeSetup.dismiss(context, preview);
        close(); Log.i("IxtarexWelcome", "DISMISSED preview=" + preview + " map=" + opensMap);
        if (opensMap) openMap.run();
    }

    private void create() {
        language = UiStrings.language(); Point screen = new Point();
        windows.getDefaultDisplay().getSize(screen);
        // The width is 420 dp at most, with at least 16 dp left on each side; for example, a 360
        // dp wide screen gives 328 dp.
        int width = Math.min(dp(420), screen.x - dp(32));
        // The 180 dp floor keeps the card usable on very short screens, and the ScrollView handles
        // content taller than the window.
        int maxHeight = Math.max(dp(180), screen.y - dp(80));
        LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(22));
        LinearLayout head = new LinearLayout(context); head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(context); logo.setImageResource(R.drawable.ic_ixtarex);
        head.addView(logo, new LinearLayout.LayoutParams(dp(46), dp(46)));
        LinearLayout brand = new LinearLayout(context); brand.setOrientation(LinearLayout.VERTICAL);
        brand.setPadding(dp(12), 0, 0, 0);
        brand.addView(text("IXTAREX", 13, MINT, true));
        TextView intro = text(preview ? "Vista previa de bienvenida" : "Tu primer destino", 12, MUTED, false);
        intro.setPadding(0, dp(5), 0, 0); brand.addView(intro);
        head.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(head);
        add(root, text("¡Bienvenido a Ixtarex!", 25, INK, true), 20);
        add(root, text("Tu aventura comienza aquí.", 15, MUTED, false), 9);
        LinearLayout spot = new LinearLayout(context); spot.setOrientation(LinearLayout.VERTICAL);
        spot.setPadding(dp(16), dp(16), dp(16), dp(16));
        spot.setBackground(background(0xff1b3b40, 18));
        LinearLayout spotHead = new LinearLayout(context); spotHead.setGravity(Gravity.CENTER_VERTICAL);
        spotHead.addView(icon(0, MINT), new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView spotLabel = text("Ubicación inicial", 12, MINT, true);
        spotLabel.setPadding(dp(12), 0, 0, 0); spotHead.addView(spotLabel); spot.addView(spotHead);
        place = text("Alameda Central", 22, INK, true); add(spot, place, 14);
        area = text("Ciudad de México, México", 14, MUTED, false); add(spot, area, 7);
        add(root, spot, 20);
        LinearLayout cooldownCard = new LinearLayout(context); cooldownCard.setOrientation(LinearLayout.VERTICAL);
        cooldownCard.setPadding(dp(16), dp(15), dp(16), dp(15)); cooldownCard.setBackground(background(0xff142b3b, 18));
        LinearLayout ringRow = new LinearLayout(context); ringRow.setGravity(Gravity.CENTER_VERTICAL);
        ringRow.addView(icon(3, MINT), new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout texts = new LinearLayout(context); texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        clockTitle = text("Cooldown inicial", 12, MUTED, false); texts.addView(clockTitle);
        clock = text("00:00", 25, MINT, true); clock.setPadding(0, dp(5), 0, 0); texts.addView(clock);
        ringRow.addView(texts, new LinearLayout.LayoutParams(0, -2, 1)); cooldownCard.addView(ringRow);
        clockDetail = text("Sin acciones registradas en Ixtarex.", 12, MUTED, false);
        add(cooldownCard, clockDetail, 11); add(root, cooldownCard, 10);
        add(root, text("Puedes elegir otro lugar desde la sección Mapa.", 14, MUTED, false), 17);
        // The demo note matters because refresh never changes the sample location or cooldown
        // texts in preview mode.
        if (preview) add(root, text("Demo: tu ubicación y cooldown no cambian.", 12, 0xffe3c38e, false), 10);
        add(root, button("Empezar aquí", true, () -> finish(false)), 20);
        add(root, button("Cambiar ubicación", false, () -> finish(true)), 9);
        window = new ScrollView(context); window.setFillViewport(false); window.setClipToPadding(false);
        window.addView(root); window.setVerticalScrollBarEnabled(false);
        GradientDrawable outer = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xff142c3c, NAVY}); outer.setCornerRadius(dp(26));
        outer.setStroke(dp(1), 0xff426c69); window.setBackground(outer);
        window.setClipToOutline(true); window.setElevation(dp(14));
        // Measuring at the exact card width with unbounded height gives the content's natural
        // height, which becomes the window height unless it is above maxHeight.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = Math.min(root.getMeasuredHeight(), maxHeight);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER; params.setTitle("Ixtarex · Welcome");
        // Attaching can fail, for example when overlay permission is missing; window is then set
        // back to null, so showing reports false and the next tick tries again.
        try { windows.addView(window, params); refresh(); Log.i("IxtarexWelcome", "SHOWN preview=" + preview); }
        catch (RuntimeException error) { window = null; Log.w("IxtarexWelcome", "Could not attach welcome", error); }
    }

    private void refresh() {
        if (window == null) return;
        // Preview cards keep their built-in sample texts and never read location or cooldown data.
        if (preview) return;
        Location current = NativeGpsService.lastLocation(context);
        // When the GPS service is running, its live coordinates replace the stored last location.
        if (NativeGpsService.running) {
            current = new Location("ixtarex");
            current.setLatitude(NativeGpsService.latitude); current.setLongitude(NativeGpsService.longitude);
        }
        // A position within 150 m of the starting coordinates counts as still at the start;
        // otherwise the raw coordinates are shown to five decimals, or a waiting message appears
        // when there is no location yet.
        boolean start = current != null && TravelMath.metres(current.getLatitude(), current.getLongitude(),
            WelcomeSetup.LATITUDE, WelcomeSetup.LONGITUDE) < 150;
        place.setText(UiStrings.t(start ? "Alameda Central" : "Ubicación elegida"));
        area.setText(start ? UiStrings.t("Ciudad de México, México")
            : current != null ? String.format(Locale.US, "%.5f, %.5f", current.getLatitude(), current.getLongitude())
            : UiStrings.t("Esperando ubicación…"));
        try {
            AccountSession.Snapshot request = GameAccount.snapshot();
            // The key is compared with the account the card was built for, and accepts is checked
            // again after the database read, so a sign-out or account switch during the read shows
            // the waiting text instead of another account's data.
            if (request.key.isEmpty() || !request.key.equals(owner)) throw new IllegalStateException("Account changed");
            CooldownReference reference = CooldownDb.get(context).read(request.key);
            // With no stored reference there is no cooldown. A negative result from CooldownClock
            // is shown as a dash, along with the pending-confirmation detail.
            long remaining = reference == null ? 0 : CooldownClock.remaining(context, reference, current);
            if (!GameAccount.accepts(request)) throw new IllegalStateException("Account expired");
            clockTitle.setText(UiStrings.t(reference == null ? "Cooldown inicial" : "Cooldown actual"));
            // Zero shows 00:00 in mint; a positive value is formatted by TravelMath.duration and
            // shown in the same colour as the error dash.
            clock.setText(remaining < 0 ? "—" : remaining == 0 ? "00:00" : TravelMath.duration(remaining));
            clock.setTextColor(remaining == 0 ? MINT : 0xffffc37d);
            clockDetail.setText(UiStrings.t(reference == null
                ? "Sin acciones registradas en Ixtarex." : remaining < 0
                ? "Referencia guardada · pendiente de confirmar" : "Se conserva la referencia de esta cuenta."));
        } catch (RuntimeException ignored) {
            clock.setText("—"); clock.setTextColor(0xffffc37d);
            clockDetail.setText(UiStrings.t("Esperando la referencia de esta cuenta…"));
        }
    }
}
