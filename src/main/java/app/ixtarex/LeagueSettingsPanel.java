package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

final class LeagueSettingsPanel extends JournalPanel {
    private final TextView status;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            updateStatus();
            handler.postDelayed(this, 700L);
        }
    };

    LeagueSettingsPanel(Context context) {
        super(context);
        heading("Liga Combates GO");
        text("Super · Ultra · Master · copas disponibles", 13, 0xffaac0d0);
        status = text("", 14, 0xff5fe0b7);
        text("Elige la liga y tu equipo en Pokémon GO e inicia la partida. La asistencia actúa dentro del combate.",
                14, 0xffedf5fc);
        rule();
        toggle("Combate automático de liga", 1);
        text("Ataques rápidos, ataques cargados disponibles y minijuego del cargado. Función Pro.", 13, 0xffaac0d0);
        rule();
        toggle("Escudos automáticos", 2);
        text("Usa los escudos disponibles cuando el juego muestra la ventana para protegerte.", 13, 0xffaac0d0);
        toggle("Sustitución inteligente", 4);
        text("Si tu Pokémon se debilita, elige al suplente según el rival, los ataques, la energía y los PS.", 13, 0xffaac0d0);
        rule();
        text("Apaga Combate automático de liga para recuperar el control. Esto no abandona la partida. No busca rivales ni usa pases automáticamente.", 13, 0xffaac0d0);
        updateStatus();
    }

    private void updateStatus() {
        String value;
        if ((LeagueSettings.flags(c) & 1) == 0) value = "Asistencia de liga apagada";
        else if (!ProAccess.allowed(c)) value = "Esta función requiere Ixtarex Pro.";
        else if (!CaptureBridge.leagueReady()) value = "Abre Pokémon GO desde Ixtarex para cargar la asistencia de liga.";
        else switch (CaptureBridge.leagueStatus()) {
            case 2: value = "Liga · atacando"; break;
            case 3: value = "Liga · minijuego del cargado"; break;
            case 4: value = "Liga · ventana de escudo"; break;
            case 5: value = "Liga · sustitución del equipo"; break;
            case 6: value = "Liga · combate terminado"; break;
            default: value = "Liga · esperando una partida"; break;
        }
        status.setText(UiStrings.t(value));
    }

    private void toggle(String title, int flag) {
        Switch item = new Switch(c);
        item.setText(UiStrings.t(title));
        item.setTextColor(0xffedf5fc);
        item.setTextSize(15f);
        item.setPadding(0, dp(12), 0, dp(12));
        item.setThumbTintList(new ColorStateList(new int[][]{
                {android.R.attr.state_checked}, {}}, new int[]{0xff5fe0b7, 0xffaac0d0}));
        item.setChecked((LeagueSettings.flags(c) & flag) != 0);
        item.setOnCheckedChangeListener((button, checked) -> {
            // Automatic combat is a Pro feature
            if (flag == 1 && checked
                    && !ProAccess.require(c)) {
                item.setChecked(false);
                return;
            }
            LeagueSettings.set(c, flag, checked);
            updateStatus();
        });
        addView(item);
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
