/*
 * A vertical layout whose helpers append translated text lines, bold headings, full-width rounded
 * buttons and thin divider lines, each added at the moment it is called, so the order of calls is
 * the order on screen.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

class JournalPanel extends LinearLayout {
    final int ink = 0xffedf5fc, muted = 0xffaac0d0, mint = 0xff5fe0b7;
    /**
     * Both fields hold the same context.
     */
    final Context context, c;
    JournalPanel(Context context) { super(context); this.context = context; this.c = context; setOrientation(VERTICAL);
        setPadding(dp(12), dp(12), dp(12), dp(20)); }
    /**
     * Example: 12 dp at density 2.0 gives 24 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    TextView text(String value, int size, int color) {
        // The view is translated and added to this layout immediately, and also returned so
        // callers can restyle it.
        TextView view = new TextView(context); view.setText(UiStrings.t(value));
        view.setTextColor(color); view.setTextSize(size);
        view.setPadding(0, dp(6), 0, dp(6)); addView(view); return view;
    }
    void heading(String value) { text(value, 24, mint).setTypeface(null, Typeface.BOLD); }
    Button action(String value, Runnable onClick) {
        Button button = new Button(context); button.setText(UiStrings.t(value)); button.setAllCaps(false);
        button.setTextColor(ink); GradientDrawable fill = new GradientDrawable();
        fill.setColor(0xff213549); fill.setCornerRadius(dp(14));
        button.setBackground(fill);
        // -1 is MATCH_PARENT: full width, fixed 50 dp height, 6 dp above and below.
        LayoutParams params = new LayoutParams(-1, dp(50)); params.setMargins(0, dp(6), 0, dp(6));
        addView(button, params); button.setOnClickListener(v -> onClick.run()); return button;
    }
    void rule() { View line = new View(context); line.setBackgroundColor(0xff30485c);
        LayoutParams params = new LayoutParams(-1, dp(1)); params.setMargins(0, dp(10), 0, dp(10)); addView(line, params); }
    /**
     * Short date and time in the device's default locale.
     */
    static String date(long value) { return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(value)); }
}
