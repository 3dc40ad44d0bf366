/*
 * Builds the encounter-card settings screen from switches, segmented buttons and colour swatches,
 * each of which writes a preference and then calls update. update re-renders the HTML preview from
 * EncounterStatsSettings and runs every refresher. Button and swatch highlights are therefore
 * always recomputed from stored values rather than tracked in the widgets. All refreshers must be
 * registered before the first update at the end of the constructor.
 */
package app.ixtarex;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class EncounterStatsPanel extends JournalPanel {
    private TextView preview;
    /**
     * One closure per choice button or swatch, each restyling its widget from current preferences.
     */
    private final List<Runnable> refreshers = new ArrayList<>();

    EncounterStatsPanel(Context context) {
        super(context);
        heading("Ficha del encuentro");
        text("Elige lo que ves debajo del nombre del Pokémon. Los cambios se aplican al instante dentro del juego.", 13, 0xffaac0d0);
        preview = text("", 17, 0xffedf5fc);
        preview.setGravity(android.view.Gravity.CENTER);
        preview.setPadding(dp(12), dp(16), dp(12), dp(16));
        preview.setMinHeight(dp(86));
        preview.setBackground(shape(0xff142739, 0xff39516b));

        // Bits of the "encstats_fields" preference.
        toggle("Mostrar ficha del encuentro", 1);
        rule();
        text("Formato", 16, 0xff5fe0b7);
        choices("encstats_style", new String[]{"Detallado", "Compacto", "Minimalista"},
            () -> EncounterStatsSettings.style(context));
        text("Minimalista muestra IV, nivel y PC; omite los IV individuales.", 12, 0xffaac0d0);

        rule();
        text("Datos visibles", 16, 0xff5fe0b7);
        toggle("Porcentaje de IV", 2);
        toggle("Ataque · defensa · PS", 4);
        toggle("Nivel", 8);
        toggle("Puntos de combate", 16);
        toggle("Tamaño especial · XXS, XS, XL, XXL", 64);

        rule();
        text("Tamaño de texto", 16, 0xff5fe0b7);
        choices("encstats_size", new String[]{"Pequeño", "Mediano", "Grande"},
            () -> EncounterStatsSettings.size(context));

        rule();
        toggle("Colorear los IV destacados", 32);
        text("IV de 90 a 99%", 14, 0xffedf5fc);
        colors(false);
        text("IV de 100%", 14, 0xffedf5fc);
        colors(true);
        text("Los datos que el juego aún no ha confirmado se omiten.", 12, 0xffaac0d0);
        // This first run sets the preview and highlights now that every refresher exists.
        update();
    }

    private android.graphics.drawable.GradientDrawable shape(int fill, int stroke) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private void update() {
        preview.setText(android.text.Html.fromHtml(EncounterStatsSettings.preview(c), android.text.Html.FROM_HTML_MODE_LEGACY));
        // Size 0 maps to 14, 2 maps to 20 and any other value to 17, matching the settings clamp
        // of 0 to 2.
        preview.setTextSize(EncounterStatsSettings.size(c) == 0 ? 14
            : EncounterStatsSettings.size(c) == 2 ? 20 : 17);
        for (Runnable refresher : refreshers) refresher.run();
    }

    /**
     * Binds a switch to one bit of encstats_fields; its initial state comes from the masked field
     * value.
     */
    private void toggle(String text, int bit) {
        Switch toggle = new Switch(c);
        toggle.setText(UiStrings.t(text));
        toggle.setTextColor(0xffedf5fc);
        toggle.setTextSize(14);
        toggle.setPadding(0, dp(10), 0, dp(10));
        toggle.setChecked((EncounterStatsSettings.fields(c) & bit) != 0);
        addView(toggle);
        toggle.setOnCheckedChangeListener((button, checked) -> {
            // Reads the stored bits afresh on each change so the other switches' edits are kept;
            // e.g. 0x7f with bit 8 cleared stores 0x77.
            int value = EncounterStatsSettings.fields(c);
            FeedStore.prefs(c) .edit() .putInt("encstats_fields",
                checked ? value | bit : value & ~bit) .apply();
            update();
        });
    }

    private interface Selected { int get(); }

    /**
     * Adds a row of buttons whose index is saved under key. selected reads the clamped setting
     * back, so the highlight follows the stored value.
     */
    private void choices(String key, String[] labels, Selected selected) {
        LinearLayout row = new LinearLayout(c);
        addView(row, new LinearLayout.LayoutParams(-1, -2));
        for (int index = 0; index < labels.length; index++) {
            // Per-iteration copy of the index for the lambdas below.
            int current = index;
            Button button = new Button(c);
            button.setText(UiStrings.t(labels[index]));
            button.setAllCaps(false);
            button.setTextSize(12);
            button.setTextColor(0xffedf5fc);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(dp(3), dp(8), dp(3), dp(8));
            button.setMinHeight(dp(48));
            // Zero width with weight 1 splits the row evenly between the buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(index == 0 ? 0 : dp(4), dp(4), 0, dp(4));
            row.addView(button, params);
            refreshers.add(() -> {
                boolean chosen = selected.get() == current;
                button.setBackground(shape(chosen ? 0xff244451 : 0xff1b2e40, chosen
                    ? 0xff5fe0b7 : 0xff3a5060));
                button.setSelected(chosen);
            });
            button.setOnClickListener(clicked -> {
                FeedStore.prefs(c) .edit() .putInt(key, current) .apply();
                update();
            });
        }
    }

    /**
     * Adds a row of six swatches for either the 90–99% or the 100% highlight colour; the chosen
     * one shows a check mark and a border.
     */
    private void colors(boolean perfect) {
        // 24-bit RGB values without alpha, parallel to names; they are stored as they are and
        // compared with the masked setting.
        int[] values = {0x80B8FF, 0xFFD46B, 0x5FE0B7, 0xD5A4FF, 0xFF9DB0, 0xFFFFFF};
        String[] names = {"Azul", "Dorado", "Menta", "Violeta", "Rosa", "Blanco"};
        LinearLayout row = new LinearLayout(c);
        addView(row, new LinearLayout.LayoutParams(-1, dp(46)));
        for (int index = 0; index < values.length; index++) {
            int value = values[index];
            TextView swatch = new TextView(c);
            swatch.setGravity(android.view.Gravity.CENTER);
            swatch.setTextColor(0xff132333);
            swatch.setTextSize(20);
            swatch.setTypeface(null, android.graphics.Typeface.BOLD);
            swatch.setContentDescription(UiStrings.t(names[index]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
            params.setMargins(index == 0 ? 0 : dp(6), dp(4), 0, dp(4));
            row.addView(swatch, params);
            refreshers.add(() -> {
                boolean chosen = EncounterStatsSettings.color(c, perfect) == value;
                swatch.setText(chosen ? "✓" : "");
                // Alpha is ORed in for an opaque fill; unchosen swatches get stroke colour 0,
                // which is fully transparent.
                swatch.setBackground(shape(0xFF000000 | value, chosen ? 0xffedf5fc : 0));
                swatch.setSelected(chosen);
            });
            swatch.setOnClickListener(clicked -> {
                FeedStore.prefs(c) .edit() .putInt(perfect ? "encstats_perfect" : "encstats_high", value) .apply();
                update();
            });
        }
    }
}
