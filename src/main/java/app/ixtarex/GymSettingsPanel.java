package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.Switch;

final class GymSettingsPanel extends JournalPanel {
    GymSettingsPanel(Context context, Runnable openHealing) {
        super(context);
        heading(UiStrings.t("Gimnasios"));
        text(UiStrings.t(
                "Entra al gimnasio y comienza el primer combate."), 14, 0xffaac0d0);
        if (!CaptureBridge.gymReady()) text(UiStrings.t(
                "Será necesario reiniciar Pokémon GO para cargar el motor de gimnasios."),
                13, 0xffffc25b);
        rule();
        Switch auto = option(
                UiStrings.t("Auto combatir"), "gym_auto", false);
        text(UiStrings.t(
                "Ataques rápidos y cargados. Apagado por defecto."), 13, 0xffaac0d0);
        Switch[] dependent = {
                option(UiStrings.t("Auto esquivar"), "gym_dodge", true),
                option(UiStrings.t("Combatir al siguiente rival"),
                        "gym_next", true)
        };
        for (Switch item : dependent) {
            item.setPadding(dp(18), dp(10), dp(4), dp(10));
            item.setEnabled(auto.isChecked());
        }
        auto.setOnCheckedChangeListener((button, enabled) -> {
            FeedStore.prefs(context).edit().putBoolean("gym_auto", enabled).apply();
            for (Switch item : dependent) item.setEnabled(enabled);
        });
        text(UiStrings.t(
                "Pulsa Combatir en cuanto aparece el siguiente defensor. Al huir, se detiene."),
                13, 0xffaac0d0);
        rule();
        text(UiStrings.t(
                "Auto curar es global: se aplica después de cualquier combate, también si huyes."),
                13, 0xffaac0d0);
        action(UiStrings.t("Auto curar · ajuste global"), openHealing);
    }

    private Switch option(String label, String key, boolean fallback) {
        Switch item = new Switch(c);
        item.setText(UiStrings.t(label));
        item.setTextColor(0xffedf5fc); item.setTextSize(14);
        item.setPadding(dp(4), dp(12), dp(4), dp(12));
        item.setThumbTintList(new ColorStateList(
                new int[][] { { android.R.attr.state_checked }, {} },
                new int[] { 0xff5fe0b7, 0xffaac0d0 }));
        item.setTrackTintList(new ColorStateList(
                new int[][] { { android.R.attr.state_checked }, {} },
                new int[] { 0xff236b61, 0xff30485c }));
        item.setChecked(FeedStore.prefs(c).getBoolean(key, fallback));
        item.setOnCheckedChangeListener((button, enabled) ->
                FeedStore.prefs(c).edit().putBoolean(key, enabled).apply());
        addView(item);
        return item;
    }
}
