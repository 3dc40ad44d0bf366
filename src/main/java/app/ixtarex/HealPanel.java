/*
 * "Auto curar" settings page. The switches write the preferences HealSettings packs into the
 * CONTROL heal field: the main switch plus the revive, potion, keep-Max-items and full-HP options.
 * The setting is global, applied after any battle; the routes (raids, Max, Rocket, gyms) send
 * their own fixed options within their item budget. While attached, the status line shows
 * CaptureBridge.healStatus() once a second, in amber while healReady() is false.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.Switch;
import android.widget.TextView;

final class HealPanel extends JournalPanel {
    private final TextView status;
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            update();
            if (isAttachedToWindow()) postDelayed(this, 1000);
        }
    };

    HealPanel(Context context) {
        super(context);
        heading(UiStrings.t("Auto curar"));
        text(UiStrings.t("Al volver al mapa después de un combate, revive y cura a tus Pokémon con los objetos de la bolsa."), 14, 0xffaac0d0);
        Switch enabled = option(UiStrings.t("Activar Auto curar"), "heal_enabled", false);
        text(UiStrings.t("Es global: se aplica después de cualquier combate, también si huyes. Apagado por defecto."), 13, 0xffaac0d0);
        rule();
        Switch[] dependent = {
                option(UiStrings.t("Revivir Pokémon debilitados"), "heal_revive", true),
                option(UiStrings.t("Curar Pokémon heridos con pociones"), "heal_potions", true),
                option(UiStrings.t("Curar hasta los PS máximos"), "heal_full", true),
                option(UiStrings.t("Reservar Poción máxima y Revivir máximo"), "heal_keep_max", false)
        };
        for (Switch item : dependent) item.setEnabled(enabled.isChecked());
        enabled.setOnCheckedChangeListener((button, value) -> {
            FeedStore.prefs(context).edit().putBoolean("heal_enabled", value).apply();
            for (Switch item : dependent) item.setEnabled(value);
        });
        text(UiStrings.t("Las rutas de incursiones, Max, GO Rocket y gimnasios curan siempre con su propio límite de objetos."), 13, 0xffaac0d0);
        rule();
        text(UiStrings.t("Estado"), 14, 0xff5fe0b7);
        status = text("", 14, 0xffedf5fc);
        update();
    }

    private void update() {
        String value = CaptureBridge.healStatus();
        if (!value.contentEquals(status.getText())) status.setText(value);
        // Amber while the engine cannot heal yet (game closed or engine without Auto curar).
        status.setTextColor(CaptureBridge.healReady() ? 0xffedf5fc : 0xffffc25b);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(refresh);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }

    private Switch option(String label, String key, boolean fallback) {
        Switch item = new Switch(c);
        item.setText(label);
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
