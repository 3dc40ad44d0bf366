/*
 * Shows a small rounded label with the travel cooldown left for one fixed point, reading it again
 * from TravelState once a second while the view is attached. refresh turns the remaining seconds
 * into one of three states (counting down, ready, or no reference), and the text, colours,
 * accessibility description and background all follow that state. The tick runnable posts itself
 * again only while attached, and attach and detach both remove pending callbacks so that only one
 * loop ever runs.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

final class CooldownChip extends TextView {
    private final TravelState travel;
    private final double lat, lon;
    private boolean attached;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            // The attached check comes after refresh, so the last tick still paints but no later
            // tick is scheduled once the view is detached.
            if (attached) postDelayed(this, 1000);
        }
    };

    CooldownChip(Context context, TravelState travel, double lat, double lon) {
        super(context);
        this.travel = travel;
        this.lat = lat;
        this.lon = lon;
        setTextSize(12);
        setGravity(Gravity.CENTER);
        setPadding(dp(10), dp(5), dp(10), dp(5));
        refresh();
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void refresh() {
        long seconds = travel.remaining(lat, lon);
        // Example: 90 gives the red "CD " countdown label, 0 gives the green ready state, and -1
        // gives the grey state with no reference.
        boolean running = seconds > 0, known = seconds >= 0;
        int textColor = running ? 0xFFFF747F : known ? 0xFF5FE0B7 : 0xFFB3C2CF;
        int fill = running ? 0xFF401E2A : known ? 0xFF183C35 : 0xFF253444;
        String labelText = running ? "CD " + TravelMath.duration(seconds)
                : UiStrings.t(known ? "CD listo" : "CD sin referencia");
        // Each state has its own label text, so an unchanged label means nothing else changed and
        // the drawable isn't rebuilt every second.
        if (labelText.contentEquals(getText())) return;
        setText(labelText);
        setTextColor(textColor);
        setContentDescription(labelText + UiStrings.t(known
                ? ". Estimado desde la última acción registrada."
                : ". Registra tu última acción en Cooldown."));
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(40));
        background.setStroke(dp(1), textColor);
        setBackground(background);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Removing before posting means a second attach never starts a second tick chain.
        removeCallbacks(tick);
        post(tick);
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
