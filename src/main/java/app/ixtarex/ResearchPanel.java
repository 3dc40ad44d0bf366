package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

final class ResearchPanel extends JournalPanel {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            status.setText(UiStrings.t(CaptureBridge.researchStatus()));
            photo.setText(PhotoStatus.status(c, false));
            passState.setText(CaptureBridge.researchDiagnostics());
            claimAll.setText(UiStrings.t("Reclamar Todos los Pokémon (") +
                    CaptureBridge.researchPending() + ')');
            handler.postDelayed(this, 1_000);
        }
    };
    private final Button claimAll;
    private TextView passState;
    private TextView claimInfo;
    private final TextView status;
    private TextView photo;

    ResearchPanel(Context context) {
        super(context);
        heading(UiStrings.t("Auto investigación"));
        text(UiStrings.t("Reclama recompensas completadas mientras sigues en el mapa."), 14, 0xffaac0d0);
        option(UiStrings.t("Activar Auto investigación"), "research_enabled", false);
        rule();
        option(UiStrings.t("Hoy y tareas de campo"), "research_today", true);
        option("Eventos e investigaciones temporales", "research_events", true);
        option("Investigaciones especiales", "research_special", true);
        option(UiStrings.t("Recompensas de pases GO"), "research_pass", true);
        rule();
        passState = text(CaptureBridge.researchDiagnostics(), 13, 0xffaac0d0);
        rule();
        option("Fotos de Pokémon salvajes", "research_wild_photo", false);
        text("Fotografía un encuentro real antes de capturarlo, solo si coincide con una " +
                "investigación activa. Confirma la respuesta y el progreso; las tareas no " +
                "compatibles quedan para ti.", 13, 0xffaac0d0);
        photo = text(PhotoStatus.status(context, false), 13, 0xff5fe0b7);
        rule();
        claimAll = action(UiStrings.t("Reclamar Todos los Pokémon"), () -> {
            String result = CaptureBridge.claimAllResearch();
            claimInfo.setText(UiStrings.t(result == null
                    ? UiStrings.t("Reclamando pendientes en segundo plano… se capturan donde estás ahora.")
                    : result));
        });
        text(UiStrings.t("Captura en segundo plano, uno por uno, los Pokémon de recompensa pendientes, pero solo si tu cooldown está limpio. Si estás en cooldown, te avisa y no reclama."), 13, 0xffaac0d0);
        claimInfo = text("", 13, 0xff5fe0b7);
        status = text(CaptureBridge.researchStatus(), 15, 0xff5fe0b7);
        text(UiStrings.t("Las elecciones de investigación quedan para ti. Reclama los pases que ya tienes; no compra niveles ni mejoras. Apagado por defecto."),
                13, 0xffaac0d0);
    }

    private void option(String title, String key, boolean defaultValue) {
        Switch value = new Switch(c);
        value.setText(UiStrings.t(title));
        value.setTextColor(0xffedf5fc);
        value.setTextSize(15);
        value.setPadding(0, dp(10), 0, dp(10));
        value.setThumbTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{0xff5fe0b7, 0xffaac0d0}));
        value.setChecked(FeedStore.prefs(c).getBoolean(key, defaultValue));
        value.setOnCheckedChangeListener((view, checked) ->
                FeedStore.prefs(c).edit().putBoolean(key, checked).apply());
        addView(value);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(refresh);
    }

    @Override protected void onDetachedFromWindow() {
        handler.removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }
}
