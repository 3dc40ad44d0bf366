/*
 * Draws a floating progress card for a running route and refreshes it every 500 ms on the main
 * thread. Each tick takes a snapshot from RouteHud and live counters from RouteStats. It passes
 * them to the end-of-route summary logic first, then decides whether the card should be on screen.
 * If so, it builds the window on demand, repositions it and rewrites the texts, the progress width
 * and the pause icon. Hiding drops the window and its view references, so the next visible tick
 * rebuilds the card from scratch.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Ongoing route progress bar, shown only while the map is visible and the route HUD is on.
 * Pause/stop go through RouteHud.control.
 */
final class RouteHudOverlay {

    private final Context context;
    private final WindowManager windowManager;
    /**
     * ARGB colors shared by the card: ink for the title and capture count, muted for secondary
     * text and waiting status, mint for running status, progress and the pause button, gold for
     * paused status and dust.
     */
    private final int ink = 0xFFEEF6FB, muted = 0xFF9FB6C6, mint = 0xFF5FE0B7, gold = 0xFFFFD27A;
    /**
     * Bound to the main looper so the tick, and every view change it makes, runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LinearLayout bar;
    private WindowManager.LayoutParams lp;
    private TextView title, metric, stateLine, pauseIcon, capVal, shiVal, cpmVal, dustVal;
    private View progress;
    private FrameLayout progressTrack;
    /**
     * Joined text of the last rendered values. show() resets it to empty, so a fresh card is
     * always filled on its first tick.
     */
    private String lastSig = "";
    /**
     * A lastPaused of -1 matches neither 0 nor 1, which forces the pause icon to be set. lastKind
     * keeps the route kind for later text taps.
     */
    private int lastPaused = -1, lastKind;
    /**
     * Last laid-out card height, kept across hide() so a rebuilt card is checked before layout.
     */
    private int barHeight;

    // Route summary: last stats pulled from RouteStats while a route was running.
    private RouteStats.Live lastLive;
    private String lastRouteName = "";
    /**
     * Set once a route has shown real activity; only then does the end of the route produce a
     * summary.
     */
    private boolean sessionActive;

    RouteHudOverlay(Context context, WindowManager manager) {
        this.context = context;
        this.windowManager = manager;
    }

    /**
     * Starts the self-rescheduling tick loop; stop() is the only place that cancels it.
     */
    void start() {
        handler.post(tick);
    }

    /**
     * Cancels the pending tick before removing the window, so no later tick can re-add it.
     */
    void stop() {
        handler.removeCallbacks(tick);
        hide();
    }

    /**
     * Only removes the window. The next tick recreates it through show() if it should still be
     * visible, with current sizes and strings.
     */
    void rebuild() {
        hide();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
            // Reschedules after update returns, so ticks never overlap and each starts 500 ms
            // after the previous one finished.
            handler.postDelayed(this, 500);
        }
    };

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private int screenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private int screenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private void update() {
        RouteHud.View data = RouteHud.snapshot(context);
        String routeId = RouteStats.id(context, data);
        RouteStats.Live live = RouteStats.observe(context, routeId, data != null && data.paused);

        // Runs before the visibility check, so stats are tracked and the summary fires even while
        // the card is hidden.
        handleSummary(data, live);

        // The card needs a route, the HUD setting on, the game visible, the map on screen and the
        // panel closed; if any of these fails, the card is removed.
        boolean shown = data != null && RouteHud.enabled(context) && GameVisibility.visible(context)
                && CaptureBridge.mapVisible() && !OverlayService.panelOpen;
        if (!shown) {
            hide();
            return;
        }
        if (bar == null) {
            show();
        }
        // show() leaves bar null when the window manager refuses the view; the next tick tries
        // again.
        if (bar == null) {
            return;
        }

        // Sit lower while the capture notice is showing.
        float ratio = CaptureBridge.noticeShowing() ? 0.21f : 0.13f;
        // On a 2400 px tall screen this is 312 px normally and 504 px while the notice shows. The
        // layout is pushed only when the value changes.
        int targetY = Math.round(screenHeight() * ratio);
        if (targetY != lp.y) {
            lp.y = targetY;
            try {
                windowManager.updateViewLayout(bar, lp);
            } catch (RuntimeException ignored) {
            }
        }

        if (bar.getHeight() > 0) {
            barHeight = bar.getHeight();
        }
        // Auto-hide when the bar would reach into the bottom 48dp of the screen.
        if (barHeight > 0 && targetY + barHeight > screenHeight() - dp(48)) {
            hide();
            return;
        }
        // Remembered for openRoutePanel, which runs later on a tap.
        lastKind = data.kind;
        String name = data.name.isEmpty() ? UiStrings.t(data.title) : data.name;

        String elapsed = routeTime(live);
        // A negative value means unknown and shows a dash; 850 gives "850 m" and 2345 gives "2.3
        // km".
        String remaining = data.left < 0 ? "\u2014"
                : data.left < 1000 ? Math.round(data.left) + " m"
                : String.format(java.util.Locale.getDefault(), "%.1f km", data.left / 1000);

        // Route kinds above 2 show the distance walked instead of the distance remaining.
        String metricText;
        if (data.kind > 2) {
            // Walked distances under 50 m are left out. Separators are added only between pieces
            // that are present, e.g. "1.2 km · 14 min · 3⟳".
            String walked = live != null && live.walkedMeters >= 50 ? walked(live.walkedMeters) : "";
            StringBuilder text = new StringBuilder(walked);
            if (!elapsed.isEmpty()) {
                if (text.length() > 0) text.append(" · ");
                text.append(elapsed);
            }
            if (live != null && live.spins > 0) {
                if (text.length() > 0) text.append(" · ");
                text.append(live.spins).append("⟳");
            }
            metricText = text.toString();
        } else {
            // The remaining distance always comes first, e.g. "2.3 km · 12 min", and the spin
            // count is appended when it is nonzero.
            metricText = elapsed.isEmpty() ? remaining : remaining + " · " + elapsed;
            if (live != null && live.spins > 0)
                metricText += " · " + live.spins + "⟳";
        }

        // Without live stats the counters read 0, except the rate, which shows a dash.
        String caps = live == null ? "0" : String.valueOf(live.captures);
        String shinies = live == null ? "0" : String.valueOf(live.shinies);
        String perMin = rate(live);
        String dust = live == null ? "0"
                : NumberFormat.getIntegerInstance(Locale.getDefault()).format(live.dust);

        // Views are written only when a shown string changes, which avoids redundant text updates
        // every half second.
        String signature = data.status + "|" + name + "|" + metricText + "|" + caps + "|"
                + shinies + "|" + perMin + "|" + dust;
        if (!signature.equals(lastSig)) {
            lastSig = signature;
            title.setText(name);
            metric.setText(metricText);
            stateLine.setText(data.status);
            stateLine.setTextColor(data.paused ? gold : data.waiting ? muted : mint);
            capVal.setText(caps);
            shiVal.setText(shinies);
            cpmVal.setText(perMin);
            dustVal.setText(dust);
        }

        // Clamped to 0..1. A value of 0.4 on a 300 px track gives 120 px, and the 2 dp floor keeps
        // a sliver visible at zero.
        float fraction = (float) Math.max(0, Math.min(1, data.progress));
        // The track width is 0 until the first layout pass, so sizing waits for a later tick.
        int trackWidth = progressTrack.getWidth();
        if (trackWidth > 0) {
            ViewGroup.LayoutParams layout = progress.getLayoutParams();
            int width = Math.max(dp(2), Math.round(trackWidth * fraction));
            if (width != layout.width) {
                layout.width = width;
                progress.setLayoutParams(layout);
            }
        }

        int paused = data.paused ? 1 : 0;
        if (paused != lastPaused) {
            lastPaused = paused;
            // When paused, the icon is a play glyph for resuming; when running, it is the pause
            // glyph.
            pauseIcon.setText(data.paused ? "▶" : "❚❚");
        }
    }

    private String routeTime(RouteStats.Live live) {
        if (live == null)
            return "";
        // Whole minutes by integer division: 3,725,000 ms is 62 min, shown as 1 h 02 min.
        long minutes = live.activeMs / 60000;
        if (minutes < 60)
            return String.format(Locale.getDefault(), UiStrings.t("%d min"), Math.max(0, minutes));
        return String.format(Locale.getDefault(), UiStrings.t("%d h %02d min"), minutes / 60, minutes % 60);
    }

    private String rate(RouteStats.Live live) {
        // Needs at least one capture and 20 s of active time; 9 captures in 180,000 ms are 3 min
        // and give "3.0".
        if (live == null || live.activeCaptures <= 0 || live.activeMs < 20000)
            return "—";
        return String.format(Locale.getDefault(), "%.1f",
                live.activeCaptures / (live.activeMs / 60000.0));
    }

    /**
     * 850 gives "850 m" and 1500 gives "1.5 km".
     */
    private String walked(long meters) {
        return meters < 1000 ? meters + " m"
                : String.format(Locale.getDefault(), "%.1f km", meters / 1000.0);
    }

    private void openRoutePanel() {
        // Route kinds 3, 5, 4 and 7 open their own panel sections; any other kind opens the map.
        int section = lastKind == 3 ? 28 : lastKind == 5 ? 29 : lastKind == 4 ? 30
                : lastKind == 7 ? 32 : 0;
        if (section != 0)
            OverlayService.openRouteSection(section);
        else
            OverlayService.openMap();
    }

    /** Tracks live stats while a route runs; once they vanish after an active session,
     * shows the summary as a notice, or as feedback if the notice can't be shown. */
    private void handleSummary(RouteHud.View data, RouteStats.Live live) {
        // Live stats exist while a route runs. Each tick keeps the newest copy and route name so
        // they are still available after the route ends.
        if (live != null) {
            lastLive = live;
            if (data != null)
                lastRouteName = data.kind <= 2 && !data.name.isEmpty() ? data.name : UiStrings.t(data.title);
            // A capture or 20 s of activity marks the session; shorter idle runs end without a
            // summary.
            if (live.captures > 0 || live.activeMs >= 20000)
                sessionActive = true;
            return;
        }
        // The stats are gone, so a summary is shown only if the route had counted activity.
        if (!sessionActive || lastLive == null)
            return;

        showRouteSummary(lastLive, lastRouteName);
        // Clearing both makes the summary fire once per session.
        sessionActive = false;
        lastLive = null;
    }

    private void showRouteSummary(RouteStats.Live live, String routeName) {
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.getDefault());
        String counts = live.captures + " " + UiStrings.t("capturas")
                + (live.shinies > 0 ? " · " + live.shinies + " shiny" : "")
                + " · " + nf.format(live.dust) + " " + UiStrings.t("polvo estelar");
        StringBuilder detail = new StringBuilder(routeTime(live));
        // Uses the same thresholds as rate(), so the detail never contains a dash rate.
        if (live.activeCaptures > 0 && live.activeMs >= 20000)
            detail.append(" · ").append(rate(live)).append(" ").append(UiStrings.t("capt/min"));
        if (live.spins > 0)
            detail.append(" · ").append(live.spins).append(" ").append(UiStrings.t("giros"));
        if (live.walkedMeters >= 50)
            detail.append(" · ").append(walked(live.walkedMeters));
        String title = UiStrings.t("Recorrido terminado") + (routeName.isEmpty() ? "" : " · " + routeName);
        // When the notice call returns false, a shorter one-line feedback with the title and
        // counts is shown instead.
        if (!CaptureBridge.notice("routesummary", 0, 6000, title, counts, detail.toString()))
            OverlayService.feedback(context, title + " — " + counts);
    }

    /**
     * Builds the card: a header with the name and metric beside the pause and stop buttons, a
     * status line, a thin progress track and a row of four stat chips.
     */
    private void show() {
        bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setPadding(dp(14), dp(8), dp(10), dp(9));
        bar.setBackground(shape(0xE60C1A28, 16, 0xFF26455C));

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(context);
        title.setTextColor(ink);
        title.setTextSize(13);
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        texts.addView(title);
        metric = new TextView(context);
        metric.setTextColor(muted);
        metric.setTextSize(11);
        metric.setSingleLine(true);
        metric.setEllipsize(android.text.TextUtils.TruncateAt.END);
        texts.addView(metric);
        // Tapping the name and metric opens the panel for the current route kind.
        texts.setOnClickListener(v -> openRoutePanel());
        top.addView(texts, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        pauseIcon = roundButton("❚❚", mint, () -> RouteHud.control(context, false));
        TextView stop = roundButton("■", 0xFFFF8F8F, () -> RouteHud.control(context, true));
        LinearLayout.LayoutParams pauseParams = new LinearLayout.LayoutParams(dp(38), dp(38));
        pauseParams.leftMargin = dp(8);
        top.addView(pauseIcon, pauseParams);
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(dp(38), dp(38));
        stopParams.leftMargin = dp(6);
        top.addView(stop, stopParams);
        bar.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        stateLine = new TextView(context);
        stateLine.setTextSize(11);
        stateLine.setTextColor(muted);
        stateLine.setPadding(0, dp(4), 0, 0);
        bar.addView(stateLine, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        progressTrack = new FrameLayout(context);
        progressTrack.setBackground(shape(0x40FFFFFF, 2, 0));
        progress = new View(context);
        progress.setBackground(shape(mint, 2, 0));
        // The fill starts 2 dp wide; update() sets its real width once the track has been laid
        // out.
        progressTrack.addView(progress, new FrameLayout.LayoutParams(dp(2), dp(3)));
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3));
        trackParams.topMargin = dp(7);
        bar.addView(progressTrack, trackParams);

        LinearLayout stats = new LinearLayout(context);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams statsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statsParams.topMargin = dp(8);
        bar.addView(stats, statsParams);
        capVal = chip(stats, "capturas", ink, 1f);
        shiVal = chip(stats, "shiny", 0xFFFF9EC4, 1f);
        cpmVal = chip(stats, "capt/min", mint, 1f);
        // The dust chip gets extra weight because its grouped number is longer.
        dustVal = chip(stats, "polvo estelar", gold, 1.25f);

        // The width is at most 360 dp or 90% of the screen. The window is not focusable and not
        // touch-modal, so taps outside the card reach whatever is beneath.
        lp = new WindowManager.LayoutParams(Math.min(dp(360), Math.round(screenWidth() * 0.9f)),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.y = Math.round(screenHeight() * 0.13f);
        try {
            windowManager.addView(bar, lp);
        } catch (RuntimeException ignored) {
            // A refused window leaves bar null, so update() returns and the next tick builds new
            // views.
            bar = null;
            return;
        }
        // Forces the next update to fill every view of this new card.
        lastSig = "";
        lastPaused = -1;
    }

    /** Adds a cell with a large value over a small label to the row and returns the value view. */
    private TextView chip(LinearLayout row, String label, int color, float weight) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable chipBg = new GradientDrawable();
        chipBg.setColor(0x14FFFFFF);
        chipBg.setCornerRadius(dp(9));
        cell.setBackground(chipBg);
        cell.setPadding(dp(3), dp(6), dp(3), dp(6));

        TextView value = new TextView(context);
        value.setTextColor(color);
        value.setTextSize(15);
        value.setTypeface(null, Typeface.BOLD);
        value.setGravity(Gravity.CENTER);
        value.setSingleLine(true);
        value.setIncludeFontPadding(false);
        value.setText("—");
        cell.addView(value);

        TextView caption = new TextView(context);
        caption.setTextColor(0xFF8AA2B3);
        caption.setTextSize(9.5f);
        caption.setGravity(Gravity.CENTER);
        caption.setSingleLine(true);
        caption.setEllipsize(android.text.TextUtils.TruncateAt.END);
        caption.setText(UiStrings.t(label));
        cell.addView(caption);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        // The margin is added only between cells, so the first chip sits flush.
        params.leftMargin = row.getChildCount() > 0 ? dp(5) : 0;
        row.addView(cell, params);
        return value;
    }

    private TextView roundButton(String text, int color, Runnable action) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(14);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(null, Typeface.BOLD);
        button.setIncludeFontPadding(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0x33FFFFFF);
        bg.setStroke(dp(1), color);
        button.setBackground(bg);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Clears the view references so the next visible tick rebuilds the whole card instead of
     * reusing detached views.
     */
    private void hide() {
        if (bar != null) {
            try {
                windowManager.removeView(bar);
            } catch (RuntimeException ignored) {
            }
        }
        bar = null;
        title = null;
        metric = null;
        stateLine = null;
        progress = null;
        progressTrack = null;
        pauseIcon = null;
        capVal = null;
        shiVal = null;
        cpmVal = null;
        dustVal = null;
    }

    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        // A stroke color of 0 means no border; the radius is given in dp.
        if (stroke != 0)
            drawable.setStroke(dp(1), stroke);
        return drawable;
    }
}
