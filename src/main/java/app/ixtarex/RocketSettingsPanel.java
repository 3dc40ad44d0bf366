package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.Switch;

final class RocketSettingsPanel extends JournalPanel {
    RocketSettingsPanel(Context ctx, Runnable bonus, Runnable healing, Runnable route) {
        super(ctx); heading(UiStrings.t("Equipo GO Rocket"));
        text(UiStrings.t("Reclutas · líderes · Giovanni"), 13, 0xffaac0d0);
        if (!CaptureBridge.rocketReady())
            text(UiStrings.t("Será necesario reiniciar Pokémon GO para cargar las ayudas Rocket."), 13, 0xffffc25b);
        action(UiStrings.t("Ruta GO Rocket"), route);
        rule();
        toggle("Fast Rocket", RocketSettings.FAST);
        text(UiStrings.t("Oculta los diálogos iniciales y deja visible «Combate». Tras ganar, oculta también los diálogos finales y las bonificaciones hasta el encuentro."), 13, 0xffaac0d0);
        toggle(UiStrings.t("Ficha del rival"), RocketSettings.CARD);
        text(UiStrings.t("Muestra quién es, su tipo anunciado y el Pokémon cuando el juego lo informa."), 13, 0xffaac0d0);
        rule();
        toggle(UiStrings.t("Combate automático"), RocketSettings.ATTACK);
        text(UiStrings.t("Ataques rápidos, cargados con minijuegos y escudos automáticos durante el combate."), 13, 0xffaac0d0);
        toggle(UiStrings.t("Sustitución inteligente"), RocketSettings.REPLACE);
        text(UiStrings.t("Si tu Pokémon se debilita, elige al suplente según el rival, los ataques, la energía y los PS. También en Ruta GO Rocket."), 13, 0xffaac0d0);
        rule();
        toggle(UiStrings.t("Autocaptura del Pokémon oscuro"), RocketSettings.CAPTURE);
        text(UiStrings.t("Lanzamientos visibles, Honor Balls de recompensa y tus bayas en orden. Respeta el cooldown."), 13, 0xffaac0d0);
        action(UiStrings.t("Bayas y lanzamientos"), bonus);
        toggle(UiStrings.t("Ficha del Pokémon oscuro"), RocketSettings.SHADOW);
        text(UiStrings.t("Nivel, IV y tamaños especiales durante el encuentro."), 13, 0xffaac0d0);
        rule(); action(UiStrings.t("Auto curar · ajuste global"), healing);
        text(UiStrings.t("La curación se configura una sola vez para todos los combates."), 13, 0xffaac0d0);
    }
    private void toggle(String label, int flag) {
        Switch box = new Switch(c); box.setText(UiStrings.t(label)); box.setTextColor(0xffedf5fc); box.setTextSize(15);
        box.setPadding(0, dp(12), 0, dp(12));
        box.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{0xff5fe0b7, 0xffaac0d0}));
        box.setChecked((RocketSettings.flags(c) & flag) != 0);
        box.setOnCheckedChangeListener((button, on) -> RocketSettings.set(c, flag, on));
        addView(box);
    }
}
