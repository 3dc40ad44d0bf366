/*
 * Builds a form for a route's name, travel mode and repetition. The selected mode and repetition
 * indices live in fields. The option buttons change those fields and call refresh, which updates
 * the explanation text, which sections are shown and the button styles. Saving checks the name
 * with RoutePath.cleanName and then the options with RoutePlanOptions.input. It passes the results
 * to the Save callback and hides the keyboard; Cancel hides the keyboard and runs the cancel
 * callback.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Editor for a route's name, travel mode and repetitions. */
final class RoutePlanPanel extends JournalPanel {
    /**
     * Receives the trimmed name, the mode 0 to 2 and the lap count, where 0 means continuous.
     */
    interface Save { void accept(String name, int mode, int laps); }
    private final EditText name;
    private final EditText count;
    private final Button[] modes = new Button[3];
    private final Button[] repeats = new Button[3];
    private final TextView explanation;
    private final LinearLayout repeatBox;
    private final LinearLayout countBox;
    private final TextView repeatHelp;
    /**
     * Index into the mode buttons and descriptions: 0 is A to B, 1 is out-and-back, 2 is a
     * circuit.
     */
    private int mode;
    /**
     * Index into the repetition buttons: 0 is one lap, 1 is a typed lap count, 2 is endless.
     */
    private int repetition;

    RoutePlanPanel(Context context, String initialName, int initialMode, int initialLaps,
            Save save, Runnable cancel) {
        super(context);
        setPadding(0, 0, 0, dp(8));
        mode = initialMode;
        // Built only for its checks, so an out-of-range initial mode or lap count throws before
        // any view exists and before refresh indexes descriptions[mode].
        new RoutePlanOptions(mode, initialLaps);
        // Maps laps back to the repetition choice: 0 becomes 2 (endless), 1 becomes 0 (one lap),
        // and 5 becomes 1 (typed count).
        repetition = initialLaps == 0 ? 2 : initialLaps == 1 ? 0 : 1;

        text("Nombre de la ruta", 13, 0xffaac0d0);
        // The 100-character filter matches the limit cleanName enforces on save.
        name = input(initialName, 100, false);
        addView(name);

        text("1 · Tipo de recorrido", 16, 0xff5fe0b7).setTypeface(null, Typeface.BOLD);
        LinearLayout modeRow = new LinearLayout(context);
        addView(modeRow);
        String[] modeNames = {"A → B", "Ida y vuelta", "Circuito"};
        for (int index = 0; index < 3; index++) {
            // The loop index is copied to a local for each button so each click handler selects
            // its own index.
            int selected = index;
            modes[index] = choice(modeRow, modeNames[index], () -> {
                mode = selected;
                refresh();
            });
        }
        // Empty here; refresh fills it from the current mode.
        explanation = text("", 13, 0xffaac0d0);

        repeatBox = new LinearLayout(context);
        repeatBox.setOrientation(LinearLayout.VERTICAL);
        addView(repeatBox);
        TextView repetitionLabel = new TextView(context);
        repetitionLabel.setText(UiStrings.t("2 · Repetición"));
        repetitionLabel.setTextColor(0xff5fe0b7);
        repetitionLabel.setTextSize(16);
        repetitionLabel.setTypeface(null, Typeface.BOLD);
        repetitionLabel.setPadding(0, dp(12), 0, dp(8));
        repeatBox.addView(repetitionLabel);
        LinearLayout repetitionRow = new LinearLayout(context);
        repeatBox.addView(repetitionRow);
        String[] repetitionNames = {"Una vuelta", "Varias vueltas", "Sin fin"};
        for (int index = 0; index < 3; index++) {
            int selected = index;
            repeats[index] = choice(repetitionRow, repetitionNames[index], () -> {
                repetition = selected;
                refresh();
            });
        }

        countBox = new LinearLayout(context);
        countBox.setGravity(Gravity.CENTER_VERTICAL);
        repeatBox.addView(countBox);
        TextView countLabel = new TextView(context);
        countLabel.setText(UiStrings.t("Número de vueltas"));
        countLabel.setTextColor(0xffedf5fc);
        countLabel.setTextSize(14);
        countBox.addView(countLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The count field shows the initial laps only when above 1; otherwise it offers 3 as a
        // starting value. The 7-digit filter still allows values above MAX_LAPS, which input
        // rejects.
        count = input(Integer.toString(initialLaps > 1 ? initialLaps : 3), 7, true);
        count.setSelectAllOnFocus(true);
        countBox.addView(count, new LinearLayout.LayoutParams(dp(100), ViewGroup.LayoutParams.WRAP_CONTENT));
        repeatHelp = new TextView(context);
        repeatHelp.setTextColor(0xffaac0d0);
        repeatHelp.setTextSize(13);
        repeatHelp.setPadding(0, dp(8), 0, dp(8));
        repeatBox.addView(repeatHelp);

        text("Guardar no inicia la caminata. Los cambios se aplican la próxima vez que inicies esta ruta.",
                12, 0xffaac0d0);
        // The name is checked before the options, so only the first invalid field gets an error
        // and focus.
        Button save_button = action("Guardar ruta", () -> {
            String cleanName;
            try { cleanName = RoutePath.cleanName(name.getText().toString()); }
            catch (IllegalArgumentException ignored) {
                name.setError(UiStrings.t("Escribe un nombre de 1 a 100 caracteres."));
                name.requestFocus();
                return;
            }
            RoutePlanOptions options;
            // A lap count below 1, above 1,000,000 or not a number all end in the same field
            // error.
            try { options = RoutePlanOptions.input(mode, repetition, count.getText().toString()); }
            catch (IllegalArgumentException ignored) {
                count.setError(UiStrings.t("Escribe entre 1 y 1000000 vueltas."));
                count.requestFocus();
                return;
            }
            try {
                // The keyboard is hidden only when the callback returns normally; any runtime
                // failure in it leaves the form open and shows a toast.
                save.accept(cleanName, options.mode, options.laps);
                keyboard();
            } catch (RuntimeException ignored) {
                Toast.makeText(context,
                        UiStrings.t("No se pudo guardar. Inténtalo de nuevo."),
                        Toast.LENGTH_LONG).show();
            }
        });
        save_button.setTextColor(0xff0a2524);
        save_button.setBackgroundTintList(ColorStateList.valueOf(0xff5fe0b7));
        action("Cancelar", () -> {
            keyboard();
            cancel.run();
        });
        // Must run after every view is created, because it sets the initial visibility and button
        // styles.
        refresh();
    }

    private EditText input(String initial, int maxLength, boolean number) {
        EditText field = new EditText(c);
        field.setTextColor(0xffedf5fc);
        field.setTextSize(16);
        field.setSingleLine(true);
        field.setMinHeight(dp(48));
        field.setPadding(dp(12), dp(8), dp(12), dp(8));
        field.setBackground(MiniWindowPanel.surface(c, 0xff101f2e, 12));
        // Numeric input for the lap count; the name gets text input with sentence capitalisation.
        field.setInputType(number ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        field.setText(initial);
        return field;
    }

    private Button choice(LinearLayout row, String labelText, Runnable select) {
        Button button = new Button(c);
        button.setAllCaps(false);
        button.setText(UiStrings.t(labelText));
        button.setTextSize(13);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(56));
        button.setPadding(dp(5), dp(8), dp(5), dp(8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Only buttons after the first get a left margin, so the row starts flush with its edge.
        params.setMargins(row.getChildCount() == 0 ? 0 : dp(6), 0, 0, 0);
        row.addView(button, params);
        button.setOnClickListener(view -> select.run());
        return button;
    }

    private void refresh() {
        String[] descriptions = {
                "Camina del inicio A al final B y se detiene.",
                "Va de A a B y vuelve por el mismo camino. Eso cuenta como una vuelta.",
                "Sigue el trazado y une el final con el inicio. Revisa ese tramo en el mapa."
        };
        explanation.setText(UiStrings.t(descriptions[mode]));
        // Mode 0 hides the whole repetition section, because A to B always runs one lap.
        repeatBox.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        // The count field appears only for the typed-count choice.
        countBox.setVisibility(repetition == 1 ? View.VISIBLE : View.GONE);
        repeatHelp.setText(UiStrings.t(repetition == 2
                ? "Se repite hasta que pulses Detener."
                : "Se detiene al completar las vueltas elegidas."));
        // Restyles all six buttons on each change so exactly one mode and one repetition button
        // look selected.
        for (int index = 0; index < 3; index++) {
            style(modes[index], mode == index);
            style(repeats[index], repetition == index);
        }
    }

    private void style(Button button, boolean selected) {
        button.setSelected(selected);
        button.setTextColor(selected ? 0xff092c25 : 0xffedf5fc);
        button.setBackground(MiniWindowPanel.surface(c,
                selected ? 0xff5fe0b7 : 0xff213549, 12));
    }

    private void keyboard() {
        InputMethodManager manager = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the name field's window token; with no input manager service it does nothing.
        if (manager != null) manager.hideSoftInputFromWindow(name.getWindowToken(), 0);
    }
}
