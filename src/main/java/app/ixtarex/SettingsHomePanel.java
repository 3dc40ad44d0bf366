/*
 * Builds the settings home screen: a header with the plan badge, a subtitle, then titled groups
 * each followed by a grid of tappable rows. item always adds to the grid created by the latest
 * group or general call, so one of those must come first. Premium rows are drawn locked when the
 * user has no entitlement, and each grid picks one or two columns on every measure from
 * SettingsNavigationPolicy.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Settings home screen: grouped entries with Free/Pro badges. */
final class SettingsHomePanel extends LinearLayout {
    /**
     * Drives both the header badge and whether premium items render as locked.
     */
    private final boolean entitled;
    private final int ink = 0xffebf4fa, muted = 0xff9bb2c5, mint = 0xff5fe0b7, purple = 0xffc3a2ff;
    /**
     * The grid that item appends to. It is null until the first group call, and each later group
     * replaces it.
     */
    private ResponsiveGrid current;

    interface PlanChange { void select(boolean entitled); }

    SettingsHomePanel(Context context, boolean planFixed, boolean entitled, PlanChange planChange) {
        super(context); this.entitled = entitled;
        setOrientation(VERTICAL); setPadding(dp(8), dp(16), dp(8), dp(20));
        LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text("Ajustes", 24, ink, true), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The badge colour and text both follow entitled, and the pill background comes from
        // shape.
        TextView status = text(entitled ? "Pro activo" : "Free", 12, entitled ? purple : mint, true);
        status.setPadding(dp(11), dp(6), dp(11), dp(6)); status.setBackground(shape(0xff1d3445, 20, 0));
        header.addView(status); addView(header);
        TextView subtitle = text("Todo en un solo lugar", 13, muted, false);
        subtitle.setPadding(0, dp(5), 0, dp(15)); addView(subtitle);
    }

    /**
     * Starts a new section. The heading flag is only set on API 28 and above, where that method
     * exists.
     */
    void group(String name) {
        TextView label = text(name, 13, muted, true);
        label.setPadding(dp(2), dp(18), 0, dp(8));
        if (Build.VERSION.SDK_INT >= 28) label.setAccessibilityHeading(true);
        addView(label);
        current = new ResponsiveGrid(getContext());
        addView(current, new LayoutParams(-1, -2));
    }

    /**
     * Draws a 1 dp divider and then opens the fixed general group.
     */
    void general() {
        View separator = new View(getContext()); separator.setBackgroundColor(0xff294052);
        LayoutParams params = new LayoutParams(-1, dp(1)); params.setMargins(0, dp(22), 0, 0);
        addView(separator, params); group("General · para todos");
    }

    /**
     * locked needs both premium and no entitlement. A locked row swaps its description for the
     * subscription text in what accessibility reads.
     */
    void item(String title, String description, int glyph, int color, boolean premium, Runnable open) {
        boolean locked = premium && !entitled;
        LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(13), dp(12), dp(11), dp(12)); row.setMinimumHeight(dp(76));
        row.setBackground(ripple(0xff142436, 14, 0xff30485c));
        row.setFocusable(true); row.setClickable(true);
        row.setContentDescription(UiStrings.t(title) + ". "
                + (locked ? "Pro. " + UiStrings.t("Requiere suscripción") : UiStrings.t(description)));
        // Reports the row as a Button so accessibility services announce it as one.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName());
            }
        });
        ImageView circle = new ImageView(getContext());
        circle.setImageDrawable(new PanelIcon(glyph, dp(25), color));
        circle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(circle, new LayoutParams(dp(27), dp(27)));
        LinearLayout textBlock = new LinearLayout(getContext()); textBlock.setOrientation(VERTICAL);
        // Hides the title and summary from accessibility because the row's content description
        // already speaks them, which avoids reading them twice.
        textBlock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        textBlock.addView(text(title, 15, ink, true));
        TextView summary = text(description, 12, muted, false); summary.setPadding(0, dp(3), 0, 0);
        textBlock.addView(summary);
        LayoutParams textParams = new LayoutParams(0, -2, 1); textParams.setMargins(dp(12), 0, dp(7), 0);
        row.addView(textBlock, textParams);
        // A locked row ends with a small bold PRO badge, and any other row with a larger chevron.
        TextView end = text(locked ? "PRO" : "›", locked ? 11 : 22, locked ? purple : muted, locked);
        end.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (locked) {
            end.setPadding(dp(8), dp(5), dp(8), dp(5)); end.setBackground(shape(0xff332746, 12, 0));
            ImageView lock = new ImageView(getContext());
            lock.setImageDrawable(new PanelIcon(48, dp(18), purple));
            row.addView(lock, new LayoutParams(dp(22), dp(22)));
        }
        // The tap runs open for locked rows too.
        row.addView(end); row.setOnClickListener(view -> open.run()); current.addView(row);
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(getContext()); view.setText(UiStrings.t(value)); view.setTextSize(sp); view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD); return view;
    }

    /**
     * stroke is a colour. 0 means no border, and any other value draws a 1 dp outline.
     */
    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable;
    }

    /**
     * The white rounded mask keeps the translucent ripple inside the row's rounded corners.
     */
    private RippleDrawable ripple(int color, int radius, int stroke) {
        return new RippleDrawable(ColorStateList.valueOf(0x285fe0b7), shape(color, radius, stroke), shape(0xffffffff, radius, 0));
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /** Grid that uses one or two columns depending on available width and font scale. */
    private final class ResponsiveGrid extends GridLayout {
        /**
         * -1 never matches a real value, so the first measure always lays out the children.
         */
        private int columns = -1, itemWidth = -1;

        ResponsiveGrid(Context context) {
            super(context);
            setUseDefaultMargins(false);
            setAlignmentMode(ALIGN_BOUNDS);
        }

        /**
         * The column count comes from the width in dp and the font scale. With 1600 px at density
         * 2, that is 800 dp, giving 2 columns, each (1600 - 16) / 2 = 792 px wide.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int available = View.MeasureSpec.getSize(widthMeasureSpec);
            int columnCount = SettingsNavigationPolicy.columns(
                    available / getResources().getDisplayMetrics().density,
                    getResources().getConfiguration().fontScale);
            int width = (available - dp(8) * (columnCount - 1)) / columnCount;
            // Children are only re-laid out when the column count or item width changes, so
            // repeated measures with the same width do no extra work.
            if (columnCount != columns || width != itemWidth) {
                columns = columnCount; itemWidth = width;
                // Every child's spec is reset first so none keeps a column index beyond the new
                // column count when setColumnCount runs.
                for (int index = 0; index < getChildCount(); index++)
                    getChildAt(index).setLayoutParams(new LayoutParams());
                setColumnCount(columns);
                for (int index = 0; index < getChildCount(); index++) {
                    // Items fill row by row. With 2 columns, index 3 goes to row 1, column 1 and
                    // gets an 8 dp start margin as the gap between columns.
                    LayoutParams params = new LayoutParams(GridLayout.spec(index / columns, FILL),
                            GridLayout.spec(index % columns));
                    params.width = width; params.height = LayoutParams.WRAP_CONTENT;
                    params.setMargins(index % columns == 0 ? 0 : dp(8), 0, 0, dp(8));
                    getChildAt(index).setLayoutParams(params);
                }
            }
            // Measures with the layout params just assigned.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
