package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

final class CaptureAssistPanel extends JournalPanel {
    CaptureAssistPanel(Context context) {
        super(context);
        heading(UiStrings.t("Asistencia de captura"));
        text(UiStrings.t("Elige dónde aplicar las ayudas. En manual tú lanzas; Sencilla abre los encuentros y lanza automáticamente al iniciarla."),
                13, muted);
        text(UiStrings.t(CaptureBridge.assistReady()
                ? "Motor de asistencia conectado · cambios en vivo"
                : "Necesitas cargar el motor 0.24. Si acabas de actualizar, reinicia Pokémon GO para activar estas funciones."),
                13, CaptureBridge.assistReady() ? mint : -15781);
        toggle("Aplicar a captura manual", CaptureAssist.MANUAL);
        toggle(UiStrings.t("Aplicar a autocaptura sencilla"), CaptureAssist.SIMPLE);
        rule();
        text(UiStrings.t("Animaciones y movimiento"), 18, mint);
        toggle(UiStrings.t("Entrada y animaciones más rápidas"), CaptureAssist.INTRO);
        toggle(UiStrings.t("Reducir movimiento del Pokémon"), CaptureAssist.MOTION);
        toggle(UiStrings.t("Limitar saltos y ataques"), CaptureAssist.ACTIONS);
        text(UiStrings.t("Conserva la animación natural de reposo y evita acciones opcionales de salto, ataque y desplazamiento durante el encuentro."),
                12, muted);
        toggle(UiStrings.t("Fondo ligero · gráficos reducidos"), CaptureAssist.SCENERY);
        text(UiStrings.t("Conserva suelo y cielo; oculta la vegetación y los efectos del escenario. El fondo original se restaura al salir o al apagar el ajuste."),
                12, muted);
        rule();
        text("Lanzamientos", 18, mint);
        toggle("Impacto directo · headshot", CaptureAssist.HEADSHOT);
        toggle("Lanzamiento curvo", CaptureAssist.CURVE);
        RadioGroup grade = new RadioGroup(c);
        String[] lanzamientos = {
                UiStrings.t("Normal · conservar mi lanzamiento"),
                UiStrings.t("Genial"), UiStrings.t("Excelente"),
                UiStrings.t("Aleatorio · Genial o Excelente")
        };
        for (int i = 0; i < lanzamientos.length; i++) {
            RadioButton option = new RadioButton(c);
            option.setId(200 + i);
            option.setText(UiStrings.t(lanzamientos[i]));
            option.setTextColor(ink);
            option.setButtonTintList(ColorStateList.valueOf(mint));
            option.setTextSize(14);
            option.setPadding(0, dp(6), 0, dp(6));
            grade.addView(option);
        }
        grade.check(CaptureAssist.grade(c) + 200);
        grade.setOnCheckedChangeListener((group, id) ->
                FeedStore.prefs(c).edit().putInt("assist_grade", id - 200).apply());
        addView(grade);
        rule();
        text(UiStrings.t("Baya automática"), 18, mint);
        toggle(UiStrings.t("Autobaya en captura manual"), CaptureAssist.BERRY);
        text(CapturePriorityPicker.tr(
                "El uso automático se controla por separado en Autocaptura, Incursiones y Combates Max. Este orden se usa en Sencilla, manual, incursiones y Max. Se respeta la baya activa; si se agotan, incursiones y Max continúan sin baya.",
                "Auto berry is controlled separately in Autocatch, Raids and Max Battles. This order is used in Simple, manual, raids and Max. An active berry is respected; raids and Max continue without berries if they run out.",
                "A fruta automática é controlada separadamente em Captura automática, Reides e Batalhas Max. Esta ordem é usada no modo Simples, manual, reides e Max. A fruta ativa é respeitada; reides e Max continuam sem fruta se elas acabarem.",
                "Les baies automatiques se règlent séparément dans Capture auto, Raids et Combats Max. Cet ordre s’applique en mode Simple, en capture manuelle, en raid et en Max. La baie active est conservée ; les raids et Max continuent sans baie si elles sont épuisées."),
                13, muted);
        addView(new CapturePriorityPicker(c, false, new CapturePriorityPicker.Storage() {
            @Override public String read() { return CaptureAssist.berries(c); }
            @Override public void write(String order) {
                FeedStore.prefs(c).edit().putString("assist_berries", order).apply();
            }
        }));
        toggle(UiStrings.t("Pausar Sencilla si no quedan bayas seleccionadas"), CaptureAssist.PAUSE_BERRY);
        text(UiStrings.t("Si esta opción está apagada, continúa sin baya. En manual puedes seguir lanzando."),
                12, muted);
        rule();
        text(UiStrings.t("Información del encuentro"), 18, mint);
        action("Editar ficha del encuentro", OverlayService::editEncounterStats);
        toggle(UiStrings.t("Avisar: Pokémon con fondo!!!"), CaptureAssist.BACKGROUND);
        text(UiStrings.t("El aviso aparece una vez cuando el juego confirma el fondo, incluso si lo revela al capturarlo."),
                12, muted);
        rule();
        action("Asistencia de Aves de Galar", () -> OverlayService.openRouteSection(35));
        rule();
        text(UiStrings.t("Después de capturar"), 18, mint);
        toggle(UiStrings.t("Volver directamente al mapa"), CaptureAssist.RETURN);
        text(UiStrings.t("La ficha superior se muestra al terminar cualquier captura: manual, sencilla, en segundo plano o de incursión. Indica si se capturó y conservó, se transfirió o huyó."),
                13, muted);
        text(UiStrings.t("Solo se sale tras una captura o huida confirmada. Si se libera de la bola, continúa el encuentro. Actividad, cooldown y autotransferencia siguen registrándose."),
                12, muted);
    }

    private void toggle(String label, int bit) {
        Switch toggle = new Switch(c);
        toggle.setText(UiStrings.t(label));
        toggle.setTextColor(ink);
        toggle.setTextSize(14);
        toggle.setPadding(dp(4), dp(12), dp(4), dp(12));
        toggle.setThumbTintList(new ColorStateList(new int[][]{
                {android.R.attr.state_checked}, {}
        }, new int[]{mint, muted}));
        toggle.setTrackTintList(new ColorStateList(new int[][]{
                {android.R.attr.state_checked}, {}
        }, new int[]{-14455967, -13612964}));
        toggle.setChecked(CaptureAssist.on(c, bit));
        toggle.setOnCheckedChangeListener((button, enabled) ->
                CaptureAssist.set(c, bit, enabled));
        addView(toggle);
    }

    private void prefToggle(String label, String key, boolean def) {
        Switch toggle = new Switch(c);
        toggle.setText(UiStrings.t(label));
        toggle.setTextColor(ink);
        toggle.setTextSize(14);
        toggle.setPadding(dp(4), dp(12), dp(4), dp(12));
        toggle.setThumbTintList(new ColorStateList(new int[][]{
                {android.R.attr.state_checked}, {}
        }, new int[]{mint, muted}));
        toggle.setTrackTintList(new ColorStateList(new int[][]{
                {android.R.attr.state_checked}, {}
        }, new int[]{-14455967, -13612964}));
        toggle.setChecked(FeedStore.prefs(c).getBoolean(key, def));
        toggle.setOnCheckedChangeListener((button, enabled) ->
                FeedStore.prefs(c).edit().putBoolean(key, enabled).apply());
        addView(toggle);
    }
}
