/*
 * Shows a parsed raid preview as a floating card at the top of the screen and removes it when the
 * caller leaves the raid list or the card is turned off. update decides whether the card should
 * exist. It returns early when the same record at the same width is already shown; otherwise it
 * rebuilds the whole view tree and adds it to the WindowManager. card, shown and lastWidth record
 * what is on screen, and clear resets all of them.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RaidPreviewOverlay {
    private final Context context;
    private final WindowManager wm;
    /**
     * Non-null only while a card is built or shown. line() writes into it, so it must be set
     * before any line call.
     */
    private LinearLayout card;
    private String shown = "";
    /**
     * Pixel width of the current card, so a rotation or display change forces a rebuild.
     */
    private int lastWidth;

    RaidPreviewOverlay(Context context) {
        this.context = context;
        wm = context.getSystemService(WindowManager.class);
    }

    /**
     * Converts dp to pixels with the current density, rounded to the nearest pixel.
     */
    private int dp(int v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }

    void update(RaidPreview preview, boolean raidList) {
        // The card needs the overlay permission and the raid_boss_card preference, which defaults
        // to on. Any failed condition removes an existing card.
        if (!raidList || preview == null || !Settings.canDrawOverlays(context)
                || !FeedStore.prefs(context).getBoolean("raid_boss_card", true)) {
            clear();
            return;
        }
        // At most 400 dp, and 16 dp less than the screen on each side when narrower. At density 2
        // on a 720 px display, min(800, 656) gives 656 px.
        int width = Math.min(dp(400), context.getResources().getDisplayMetrics().widthPixels - dp(32));
        // wire is the whole raw record, so any changed field rebuilds the card.
        if (card != null && shown.equals(preview.wire) && lastWidth == width) return;
        // The old view is removed before the state is reassigned, because update never changes an
        // existing card in place.
        clear();
        shown = preview.wire;
        lastWidth = width;
        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(10), dp(16), dp(12));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF102B3B, 0xFF101B2D});
        background.setCornerRadius(dp(18));
        background.setStroke(dp(1), 0xFF5FE0B7);
        card.setBackground(background);
        line(preview.kind(), 10, 0xFF5FE0B7, true);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(row);
        // Weight 1 gives the species row all spare width, leaving the weather symbol at its
        // natural size on the right.
        row.addView(text(SpeciesNames.get(context, preview.species)
                + (preview.cp > 0 ? " · PC " + preview.cp : ""), 18, 0xFFEDF5FC, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (preview.weather > 0) {
            TextView weather = text(preview.weatherSymbol(), 26, 0xFFFFD28A, false);
            // The weather name goes in the content description and the tooltip, so the bare symbol
            // still has readable text.
            weather.setContentDescription(UiStrings.t(preview.weather()));
            weather.setTooltipText(preview.weather());
            weather.setPadding(dp(12), 0, 0, 0);
            row.addView(weather);
        }
        line(preview.types(), 13, 0xFFCBDCE8, false);
        if (!preview.weaknesses().isEmpty()) line(preview.weaknesses(), 12, 0xFFA7E9D8, false);
        line(preview.moves(), 12, 0xFFCBDCE8, false);
        // Not focusable and not touch modal, so key input stays with the app underneath and
        // touches outside the card pass through to it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = dp(8);
        try {
            wm.addView(card, params);
        } catch (RuntimeException e) {
            // Resetting both fields leaves nothing that matches, so the next update tries the add
            // again.
            card = null;
            shown = "";
        }
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        // setTextSize with one argument uses sp units.
        view.setText(UiStrings.t(s));
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(2), 0, dp(2));
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    private void line(String s, int sp, int color, boolean bold) {
        card.addView(text(s, sp, color, bold));
    }

    void clear() {
        // Removal errors are ignored so the state below is always reset.
        if (card != null) try {
            wm.removeView(card);
        } catch (RuntimeException ignored) {}
        card = null;
        shown = "";
    }
}
