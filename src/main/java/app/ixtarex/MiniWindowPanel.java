/*
 * Builds the dark-themed views of a small floating window: a header row with an icon, a title, an
 * optional count pill and a close button, and Entry cards that stack a title, detail lines and a
 * row of actions. surface() supplies every rounded, outlined background, so corners and borders
 * look the same everywhere. MiniWindowPanel restyles the action buttons and headings it inherits
 * from JournalPanel, and header() builds a throwaway instance only to reach its dp helper. An
 * Entry keeps its own label column, so detail lines added later appear under the title in the
 * order they are added.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MiniWindowPanel extends JournalPanel {
    MiniWindowPanel(Context c) { super(c); setPadding(dp(16), dp(8), dp(16), dp(16)); }

    /**
     * The radius is given in dp and scaled by screen density, and the border width is density
     * rounded but at least 1 px; e.g. density 2.625 with radius 13 gives a 34.125 px corner and a
     * 3 px border.
     */
    static GradientDrawable surface(Context c, int color, int radius) {
        GradientDrawable bg = new GradientDrawable(); bg.setColor(color);
        bg.setCornerRadius(radius * c.getResources().getDisplayMetrics().density);
        bg.setStroke(Math.max(1, Math.round(c.getResources().getDisplayMetrics().density)), 0xFF294155);
        return bg;
    }

    /**
     * Starts from the parent's button, then replaces its size, padding and background; zeroing
     * both minimum widths lets short labels shrink below the platform's default button width.
     */
    @Override Button action(String text, Runnable click) {
        Button b = super.action(text, click); b.setTextSize(14); b.setMaxLines(2);
        b.setPadding(dp(12), 0, dp(12), 0); b.setMinimumWidth(0); b.setMinWidth(0);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x225FE0B7),
                surface(c, 0xFF1B3043, 13), null));
        return b;
    }

    /**
     * Gives the parent's heading a bold 18sp title with a leading PanelIcon of shape 6 in the
     * accent green, 8dp from the text.
     */
    @Override void heading(String text) {
        TextView h = text(text, 18, 0xFFEDF5FC); h.setTypeface(null, Typeface.BOLD);
        h.setCompoundDrawables(new PanelIcon(6, dp(20), 0xFF5FE0B7), null, null, null);
        h.setCompoundDrawablePadding(dp(8));
    }

    /**
     * A negative badge hides the pill, while zero still shows "0"; the title goes through
     * UiStrings.t and the close Runnable runs on every tap of the button.
     */
    static LinearLayout header(Context c, String title, int icon, int iconColor, Runnable close, int badge) {
        // Never added to a layout; it only turns dp into pixels for the sizes below.
        MiniWindowPanel style = new MiniWindowPanel(c);
        int side = style.dp(14);
        LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(side, side, side, side);
        ImageView logo = new ImageView(c); logo.setImageDrawable(new PanelIcon(icon, style.dp(23), iconColor));
        logo.setPadding(style.dp(10), style.dp(10), style.dp(10), style.dp(10));
        logo.setBackground(surface(c, 0xFF1B3043, 14));
        row.addView(logo, new LinearLayout.LayoutParams(style.dp(44), style.dp(44)));
        TextView t = new TextView(c); t.setText(UiStrings.t(title)); t.setTextSize(19); t.setTextColor(0xFFEDF5FC);
        t.setTypeface(null, Typeface.BOLD); t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the title whatever space the fixed 44dp icon, the pill and
        // the close button leave; -2 is WRAP_CONTENT.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.setMargins(style.dp(10), 0, style.dp(8), 0);
        row.addView(t, tp);
        if (badge >= 0) {
            TextView pill = new TextView(c); pill.setText(String.valueOf(badge)); pill.setTextSize(12);
            pill.setTextColor(iconColor); pill.setGravity(Gravity.CENTER);
            pill.setBackground(surface(c, 0xFF21384B, 11));
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(style.dp(30), style.dp(28)); pp.rightMargin = style.dp(8);
            row.addView(pill, pp);
        }
        ImageButton close_button = new ImageButton(c); close_button.setImageDrawable(new PanelIcon(7, style.dp(20), 0xFFAAC0D0));
        close_button.setBackground(surface(c, 0xFF1B3043, 22)); close_button.setContentDescription(UiStrings.t("Cerrar"));
        close_button.setOnClickListener(v -> close.run());
        row.addView(close_button, new LinearLayout.LayoutParams(style.dp(44), style.dp(44)));
        return row;
    }

    /**
     * A card with an icon and a bold title on top; callers add details and an action row below it.
     */
    static final class Entry extends LinearLayout {
        private final Context context; private final LinearLayout labels; private final int accent;
        /**
         * Converts with the card's own resources, because Entry does not extend JournalPanel.
         */
        private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
        Entry(Context c, String title, int icon, int accentColor) {
            super(c); context = c; accent = accentColor; setOrientation(VERTICAL); setPadding(dp(12), dp(12), dp(12), dp(12));
            // -1 is MATCH_PARENT, so the card fills the width of its parent; the 6dp margins space
            // stacked cards apart.
            setBackground(surface(c, 0xFF162A3C, 17)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.setMargins(0, dp(6), 0, dp(6)); setLayoutParams(p);
            LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView marker = new ImageView(c); marker.setImageDrawable(new PanelIcon(icon, dp(22), accentColor));
            marker.setPadding(dp(9), dp(9), dp(9), dp(9)); marker.setBackground(surface(c, 0xFF21384B, 13));
            row.addView(marker, new LinearLayout.LayoutParams(dp(42), dp(42)));
            // The title is this column's first child, and every later detail is appended after it.
            labels = new LinearLayout(c); labels.setOrientation(VERTICAL);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1); labelParams.setMargins(dp(11), 0, 0, 0);
            row.addView(labels, labelParams);
            TextView name = new TextView(c); name.setText(title); name.setTextColor(0xFFEDF5FC); name.setTextSize(16);
            name.setTypeface(null, Typeface.BOLD); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); labels.addView(name); addView(row);
        }
        void addDetail(View view) { labels.addView(view); }
        void detail(String text) { detailView(text, 0xFFA8BECF); }
        /**
         * Returns the new line so the caller can change its text or colour later.
         */
        TextView detailView(String text, int color) {
            TextView detail = new TextView(context); detail.setText(text); detail.setTextColor(color);
            detail.setTextSize(12); detail.setPadding(0, dp(4), 0, 0); labels.addView(detail); return detail;
        }
        /**
         * tips, icons and tipClicks are read at the same index i, so icons or tipClicks shorter
         * than tips throws once the loop passes their end. Each call adds a further row under the
         * card, and the main button is returned.
         */
        Button actions(String mainText, Runnable main, String[] tips, int[] icons, Runnable[] tipClicks) {
            LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1,-2); rowParams.topMargin = dp(12); addView(row,rowParams);
            Button b = new Button(context); b.setAllCaps(false); b.setText(UiStrings.t(mainText)); b.setTextColor(0xFF0A1421); b.setTextSize(13);
            b.setTypeface(null, Typeface.BOLD); b.setMaxLines(2); b.setPadding(dp(8), 0, dp(8), 0); b.setMinWidth(0); b.setMinimumWidth(0);
            // The tint is cleared first so the left-to-right gradient shows unaltered.
            b.setBackgroundTintList(null); GradientDrawable shell=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFF61E2BA,0xFF47C9CE}); shell.setCornerRadius(dp(12));
            b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220A1421),shell,null)); b.setOnClickListener(v->main.run());
            row.addView(b,new LinearLayout.LayoutParams(0,dp(48),1));
            // Icon 38 gets a pink tint and every other icon pale blue; each pass copies its
            // Runnable into a local so each button runs its own click.
            for(int i=0;i<tips.length;i++){ Runnable click=tipClicks[i]; ImageButton tool=new ImageButton(context); int tint=icons[i]==38?0xFFFF9BA8:0xFFB8CCDF; tool.setImageDrawable(new PanelIcon(icons[i],dp(19),tint)); tool.setBackground(new RippleDrawable(ColorStateList.valueOf(0x225FE0B7), surface(context,0xFF20384A,12),null)); tool.setContentDescription(UiStrings.t(tips[i])); tool.setTooltipText(UiStrings.t(tips[i])); tool.setOnClickListener(v->click.run()); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(dp(44),dp(48)); tp.leftMargin=dp(6); row.addView(tool,tp); }
            return b;
        }
    }
}
