/*
 * Builds the Auto incubar settings tab. Every switch and the radio pair write one boolean to
 * FeedStore.prefs as soon as it changes. IncubateSettings.flags later reads these same keys, so
 * the key names and default values here must match the ones used there. The screen holds no state
 * of its own apart from the views.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

/** Journal tab with the Auto incubar settings. */
final class IncubatePanel extends JournalPanel {
    IncubatePanel(Context context) {
        super(context);
        heading(UiStrings.t("Auto incubar"));
        text(UiStrings.t("Pone un huevo en cada incubadora libre mientras estás en el mapa."), 14, 0xFFAAC0D0);
        option(UiStrings.t("Activar Auto incubar"), "incubate_enabled", false);
        rule();
        text(UiStrings.t("Qué huevo poner primero"), 13, 0xFF5FE0B7);
        RadioGroup group = new RadioGroup(context);
        // Reads the saved order so the matching radio starts checked; without a saved value,
        // "longest first" is selected.
        boolean shortest = FeedStore.prefs(context).getBoolean("incubate_shortest", false);
        RadioButton longest = radio(UiStrings.t("Más km primero (10 → 7 → 5 → 2)"), !shortest);
        RadioButton quick = radio(UiStrings.t("Más rápido primero (2 → 5 → 7 → 10)"), shortest);
        group.addView(longest);
        group.addView(quick);
        // Stores true only when the checked id is the quick button's id.
        group.setOnCheckedChangeListener((ignored, id) ->
                FeedStore.prefs(context).edit()
                        .putBoolean("incubate_shortest", id == quick.getId()).apply());
        addView(group);
        rule();
        option(UiStrings.t("Usar también incubadoras de pago y súper"), "incubate_all", true);
        text(UiStrings.t("Apagado: solo la incubadora infinita."), 13, 0xFFAAC0D0);
        option(UiStrings.t("Reservar súper incubadoras para huevos de 10 y 12 km"), "incubate_save_super", true);
        rule();
        option(UiStrings.t("Saltar animación de eclosión"), "incubate_skip_hatch", true);
        text(UiStrings.t("Espera si estás en un encuentro, combate o incursión. No transfiere los Pokémon que nacen. Apagado por defecto."),
                13, 0xFFAAC0D0);
    }

    private RadioButton radio(String label, boolean checked) {
        RadioButton button = new RadioButton(c);
        // RadioGroup needs distinct ids to keep one button checked, and the listener compares
        // against quick.getId().
        button.setId(View.generateViewId());
        button.setText(UiStrings.t(label));
        button.setTextColor(0xFFEDF5FC);
        button.setTextSize(15);
        button.setButtonTintList(ColorStateList.valueOf(0xFF5FE0B7));
        button.setChecked(checked);
        return button;
    }

    private void option(String label, String key, boolean fallback) {
        Switch toggle = new Switch(c);
        toggle.setText(UiStrings.t(label));
        toggle.setTextColor(0xFFEDF5FC);
        toggle.setTextSize(15);
        toggle.setPadding(0, dp(10), 0, dp(10));
        toggle.setThumbTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, new int[0]},
                new int[]{0xFF5FE0B7, 0xFFAAC0D0}));
        // fallback is used when the key was never saved, and it must equal the default in
        // IncubateSettings.flags.
        toggle.setChecked(FeedStore.prefs(c).getBoolean(key, fallback));
        toggle.setOnCheckedChangeListener((ignored, checked) ->
                FeedStore.prefs(c).edit().putBoolean(key, checked).apply());
        addView(toggle);
    }
}
