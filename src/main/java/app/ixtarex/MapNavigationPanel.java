package app.ixtarex;

import android.content.Context;
import android.widget.Switch;

final class MapNavigationPanel extends JournalPanel {
    MapNavigationPanel(Context c) {
        super(c);
        heading(UiStrings.t("Gestos en Pokémon GO"));
        option(UiStrings.t("Toque para caminar"), "map_tap_walk");
        option(UiStrings.t("Doble toque para volar"), "map_double_fly");
        text(UiStrings.t(
                "Solo sobre suelo libre. Pokémon, gimnasios y demás elementos se abren normalmente."),
                13, 0xFFAAC0D0);
        text(UiStrings.t(
                "Doble toque rápido: hasta 0,4 s entre toques. Caminar usa tu velocidad y admite destinos hasta 20 km."),
                13, 0xFFAAC0D0);
        text(UiStrings.t(CaptureBridge.navigationReady()
                ? "Se aplica al momento."
                : "Reabre Pokémon GO para cargar el motor actualizado."), 13, MapMarkers.MINT);
    }

    private void option(String label, String key) {
        Switch button = new Switch(getContext());
        button.setText(UiStrings.t(label));
        button.setTextSize(15);
        button.setTextColor(0xFFEDF5FC);
        button.setPadding(0, dp(10), 0, dp(10));
        button.setChecked(FeedStore.prefs(getContext()).getBoolean(key, false));
        button.setOnCheckedChangeListener((view, checked) ->
                FeedStore.prefs(getContext()).edit().putBoolean(key, checked).apply());
        addView(button);
    }
}
