package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.Switch;

final class MaxSettingsPanel extends JournalPanel {
    MaxSettingsPanel(Context context, Runnable berries, Runnable route) {
        super(context);
        heading(UiStrings.t("Combates Max"));
        action(
                UiStrings.t("Ruta de Combates Max"),
                route);
        text(
                UiStrings.t(
                        "Dinamax y Gigamax · apagado por defecto"),
                13,
                0xffaac0d0);
        if (!CaptureBridge.maxReady()) {
            text(
                    UiStrings.t(
                            "Es necesario reiniciar Pokémon GO para cargar el motor de Combates Max."),
                    13,
                    0xffffc25b);
        }
        rule();
        Switch autoAttack = toggle(
                UiStrings.t("Auto atacar"),
                1048576);
        text(
                UiStrings.t(
                        "Ataques rápidos y cargados; recoge los orbes de energía. Durante la fase Max usa el maxiataque."),
                13,
                0xffaac0d0);
        final Switch noCharged = toggle(
                UiStrings.t("Desactivar ataque cargado"),
                2097152);
        noCharged.setPadding(dp(18), dp(12), dp(4), dp(12));
        noCharged.setEnabled(autoAttack.isChecked());
        autoAttack.setOnCheckedChangeListener((button, enabled) -> {
            if (!CaptureAssist.set(context, 1048576, enabled)) {
                button.setChecked(false);
                android.widget.Toast.makeText(
                        context,
                        CaptureBridge.startBlockedMessage(),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
            noCharged.setEnabled(button.isChecked());
        });
        text(
                UiStrings.t(
                        "Solo afecta a la fase normal. Mantiene los maxiataques."),
                12,
                0xffaac0d0);
        rule();
        toggle("Fast Max", 4194304);
        text(
                UiStrings.t(
                        "Acelera el final y continúa hasta el encuentro al ganar. Omite dejar un Pokémon en el nodo."),
                13,
                0xffaac0d0);
        rule();
        toggle(
                UiStrings.t("Autocaptura Pokémon Max"),
                8388608);
        text(
                UiStrings.t(
                        "Lanzamientos visibles con las bolas de recompensa y tus bayas en orden."),
                13,
                0xffaac0d0);
        Switch autoBerry = new Switch(context);
        autoBerry.setText(pickByLanguage(
                "Autobaya en Combates Max",
                "Auto Berry in Max Battles",
                "Fruta automática em Batalhas Max",
                "Baie auto en Combats Max"));
        autoBerry.setTextColor(0xffedf5fc);
        autoBerry.setTextSize(14f);
        autoBerry.setPadding(dp(4), dp(12), dp(4), dp(12));
        autoBerry.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{0xff5fe0b7, 0xffaac0d0}));
        autoBerry.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{0xff236b61, 0xff30485c}));
        autoBerry.setChecked(AutoBerrySettings.max(context));
        autoBerry.setOnCheckedChangeListener((button, enabled) -> AutoBerrySettings.setMax(context, enabled));
        addView(autoBerry);
        text(
                pickByLanguage(
                        "Usa tus bayas en orden al capturar la recompensa Max. " +
                                "Este ajuste es independiente de incursiones y Pokémon salvajes. " +
                                "Si se agotan, continúa sin baya.",
                        "Uses your berries in order when catching the Max reward. " +
                                "This setting is independent of raids and wild Pokémon. " +
                                "If they run out, continues without a berry.",
                        "Usa suas frutas na ordem ao capturar a recompensa Max. " +
                                "Esta opção é independente de reides e Pokémon selvagens. " +
                                "Se acabarem, continua sem fruta.",
                        "Utilise vos Baies dans l’ordre pour capturer la récompense Max. " +
                                "Ce réglage est indépendant des raids et des Pokémon sauvages. " +
                                "Si elles sont épuisées, continue sans Baie."),
                13,
                0xffaac0d0);
        action(
                UiStrings.t("Bayas y tipo de lanzamiento"),
                berries);
        text(
                UiStrings.t(
                        "La ficha superior muestra el resultado de la captura y si se conservó o transfirió."),
                12,
                0xffaac0d0);
    }

    private static String pickByLanguage(
            String spanish,
            String english,
            String portuguese,
            String french) {
        switch (UiStrings.language()) {
            case "en":
                return english;
            case "pt":
                return portuguese;
            case "fr":
                return french;
            default:
                return spanish;
        }
    }

    private Switch toggle(String key, int bit) {
        Switch control = new Switch(c);
        control.setText(UiStrings.t(key));
        control.setTextColor(0xffedf5fc);
        control.setTextSize(14f);
        control.setPadding(dp(4), dp(12), dp(4), dp(12));
        control.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{0xff5fe0b7, 0xffaac0d0}));
        control.setTrackTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{0xff236b61, 0xff30485c}));
        control.setChecked(CaptureAssist.on(c, bit));
        control.setOnCheckedChangeListener((button, enabled) -> {
            if (!CaptureAssist.set(c, bit, enabled)) {
                control.setChecked(false);
                android.widget.Toast.makeText(
                        c,
                        CaptureBridge.startBlockedMessage(),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        });
        addView(control);
        return control;
    }
}
