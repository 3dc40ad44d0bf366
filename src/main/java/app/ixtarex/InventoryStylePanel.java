/*
 * Backpack name style and template editor. The style (inventory_style 0..4, read back through
 * FeatureSettings.inventoryStyle; the game can also change it with the INVSTYLE event) is chosen
 * with radio buttons, and style 4 uses the custom template. The template (inventory_template) is
 * edited as text with one button per InventoryNameTemplate key, previewed live as HTML, and saved
 * only when InventoryNameTemplate.valid accepts it; "Restablecer" goes back to DEFAULT. Both values
 * reach the game in INVENTORYCFG when the session starts, so every save asks for a restart.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

final class InventoryStylePanel extends JournalPanel {
    private final EditText template;
    private final TextView preview, problem;
    private final Button save;

    InventoryStylePanel(Context context) {
        super(context);
        setPadding(0, dp(8), 0, dp(8));
        text("Estilo del nombre en la bolsa", 16, mint);
        String[] names = {"Clásico", "Compacto", "Detallado", "Superíndice", "Personalizado"};
        RadioGroup group = new RadioGroup(context);
        RadioButton[] options = new RadioButton[names.length];
        int selected = FeatureSettings.inventoryStyle(context);
        for (int i = 0; i < names.length; i++) {
            RadioButton option = new RadioButton(context);
            option.setId(View.generateViewId());
            option.setText(UiStrings.t(names[i]));
            option.setTextColor(ink);
            option.setTextSize(15);
            option.setButtonTintList(ColorStateList.valueOf(mint));
            option.setChecked(i == selected);
            options[i] = option;
            group.addView(option);
        }
        group.setOnCheckedChangeListener((radios, id) -> {
            for (int i = 0; i < options.length; i++)
                if (options[i].getId() == id) {
                    FeedStore.prefs(context).edit().putInt("inventory_style", i).apply();
                    restartNote();
                }
        });
        addView(group);

        rule();
        text("Plantilla personalizada", 16, mint);
        text("Se usa con el estilo Personalizado. Toca un dato para insertarlo donde está el cursor; {salto} parte el nombre en dos líneas (solo uno).", 13, muted);
        template = new EditText(context);
        template.setText(InventoryNameTemplate.saved(context));
        template.setTextColor(ink);
        template.setTextSize(15);
        template.setSingleLine(true);
        template.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        GradientDrawable field = new GradientDrawable();
        field.setColor(0xff213549);
        field.setCornerRadius(dp(12));
        template.setBackground(field);
        template.setPadding(dp(12), dp(8), dp(12), dp(8));
        addView(template, new LayoutParams(-1, dp(52)));

        LinearLayout keys = null;
        for (int i = 0; i < InventoryNameTemplate.KEYS.length; i++) {
            if (i % 4 == 0) { keys = new LinearLayout(context); addView(keys); }
            String key = "{" + InventoryNameTemplate.KEYS[i] + "}";
            Button insert = chip(key);
            insert.setOnClickListener(view -> {
                int at = Math.max(0, template.getSelectionStart());
                template.getText().insert(at, key);
            });
            LayoutParams params = new LayoutParams(0, dp(40), 1);
            params.setMargins(dp(2), dp(4), dp(2), dp(4));
            keys.addView(insert, params);
        }

        text("Vista previa", 13, muted);
        preview = text("", 16, ink);
        preview.setGravity(Gravity.CENTER);
        preview.setMinHeight(dp(56));
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xfff4f6f8);
        card.setCornerRadius(dp(12));
        preview.setBackground(card);
        preview.setTextColor(0xff44505c);
        problem = text("", 12, 0xffffba91);

        LinearLayout buttons = new LinearLayout(context);
        addView(buttons);
        Button reset = chip(UiStrings.t("Restablecer"));
        reset.setOnClickListener(view -> template.setText(InventoryNameTemplate.DEFAULT));
        buttons.addView(reset, new LayoutParams(0, dp(48), 1));
        save = chip(UiStrings.t("Guardar plantilla"));
        save.setTextColor(mint);
        save.setOnClickListener(view -> {
            String value = template.getText().toString();
            if (!InventoryNameTemplate.valid(value)) return;
            FeedStore.prefs(context).edit().putString("inventory_template", value).apply();
            update();
            restartNote();
        });
        LayoutParams saveParams = new LayoutParams(0, dp(48), 1.4f);
        saveParams.setMargins(dp(8), 0, 0, 0);
        buttons.addView(save, saveParams);

        template.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { update(); }
        });
        update();
    }

    /** Preview and save state follow the text; an invalid template keeps the last preview blank. */
    private void update() {
        String value = template.getText().toString();
        boolean valid = InventoryNameTemplate.valid(value);
        preview.setText(valid ? Html.fromHtml(InventoryNameTemplate.preview(value),
                Html.FROM_HTML_MODE_LEGACY) : "");
        problem.setText(valid ? "" : UiStrings.t(
                "Plantilla no válida: usa solo los datos de los botones, un {salto} como máximo y hasta 120 caracteres."));
        problem.setVisibility(valid ? GONE : VISIBLE);
        boolean changed = !value.equals(InventoryNameTemplate.saved(c));
        save.setEnabled(valid && changed);
        save.setAlpha(valid && changed ? 1f : 0.45f);
    }

    private void restartNote() {
        Toast.makeText(c, UiStrings.t("Guardado · reinicia Pokémon GO para mostrar este cambio"),
                Toast.LENGTH_SHORT).show();
    }

    private Button chip(String label) {
        Button button = new Button(c);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setTextColor(ink);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setPadding(dp(4), 0, dp(4), 0);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(0xff213549);
        fill.setCornerRadius(dp(12));
        button.setBackground(fill);
        return button;
    }
}
