/*
 * Builds a list of five fixed language options, highlighting the one UiStrings.selected() reports.
 * Tapping a row saves that code with UiStrings.choose and then runs the callback the caller
 * supplied, which is expected to redraw the screen. The selected row gets a tinted fill, a thicker
 * mint border, a filled dot and a spoken "selected" suffix; other rows get the plain style.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class LanguagePanel extends LinearLayout {
    LanguagePanel(Context context, Runnable onChosen) {
        super(context); setOrientation(VERTICAL);
        setPadding(dp(8), dp(8), dp(8), dp(18)); TextView title = text(
                UiStrings.t("Idioma"), 23, 0xff5fe0b7);
        title.setTypeface(null, Typeface.BOLD); addView(title);
        TextView copy = text(UiStrings.t("Elige el idioma de Ixtarex. Se guarda en este dispositivo y no cambia el idioma de Pokémon GO."),
                14, 0xff9bb2c5); copy.setPadding(0, dp(8), 0, dp(14)); addView(copy);
        // If the stored code is none of the five listed, no row is highlighted.
        String active = UiStrings.selected();
        for (String value : new String[]{"auto", "es", "en", "pt", "fr"}) {
            boolean selected = active.equals(value); LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(16), dp(14), dp(16), dp(14));
            GradientDrawable fill = new GradientDrawable(); fill.setColor(selected ? 0xff183c40 : 0xff142436);
            // The selected row has a 2 dp mint border; the others have 1 dp grey.
            fill.setCornerRadius(dp(16)); fill.setStroke(dp(selected ? 2 : 1),
                    selected ? 0xff5fe0b7 : 0xff2b4358); row.setBackground(fill);
            LinearLayout labels = new LinearLayout(context); labels.setOrientation(VERTICAL);
            labels.addView(text(UiStrings.label(value), 17, 0xffedf5fc));
            if ("pt".equals(value)) labels.addView(text("Brasil", 12, 0xff9bb2c5));
            // Zero width with weight 1 lets the labels take the remaining space, pushing the dot
            // to the row's end.
            row.addView(labels, new LayoutParams(0, -2, 1));
            row.addView(text(selected ? "●" : "○", 23, selected ? 0xff5fe0b7 : 0xff9bb2c5));
            // Screen readers read this instead of the child views, so the selection state is
            // appended here.
            row.setContentDescription(UiStrings.t(UiStrings.label(value)
                    + (selected ? " · " + UiStrings.t("Seleccionado") : "")));
            // The choice is saved before the callback runs, so a screen rebuilt by the callback
            // already sees it.
            row.setOnClickListener(view -> { UiStrings.choose(context, value); onChosen.run(); });
            LayoutParams params = new LayoutParams(-1, -2);
            params.setMargins(0, 0, 0, dp(10)); addView(row, params);
        }
        addView(text(UiStrings.t("Los idiomas están incluidos en la app y funcionan sin conexión."),
                13, 0xff9bb2c5));
    }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Unlike JournalPanel.text, this does not add the view; each caller adds it where needed.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext()); view.setText(UiStrings.t(value));
        view.setTextSize(size); view.setTextColor(color); return view;
    }
}
