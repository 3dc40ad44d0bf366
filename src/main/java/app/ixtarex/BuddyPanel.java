package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

final class BuddyPanel extends JournalPanel {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            String work = careText();
            if (!work.contentEquals(care.getText())) care.setText(work);
            String status = PhotoStatus.status(c, true);
            if (!status.contentEquals(photo.getText())) photo.setText(status);
            handler.postDelayed(this, 1000);
        }
    };
    private TextView care;
    private TextView photo;

    BuddyPanel(Context context) {
        super(context);
        heading(UiStrings.t("Auto compañero"));
        text(UiStrings.t("Cuida a tu compañero en segundo plano: le da de comer, juega con él, le toma la foto del día y recoge lo que trae."), 14, muted);
        option(UiStrings.t("Activar Auto compañero"), "buddy_enabled", false);
        text(UiStrings.t("Revisa al entrar a jugar y cada 5 minutos. El aro de la burbuja del compañero muestra su estado."), 13, muted);

        rule();
        option(UiStrings.t("Dar de comer"), "buddy_feed", true);
        text(UiStrings.t("Le da bayas, una a una, solo cuando tiene hambre y hasta que esté lleno. Nunca usa bayas doradas."), 13, muted);
        text("Baya", 13, mint);
        String[] names = {
                UiStrings.t("La que más tengas"), UiStrings.t("Baya Frambu"),
                UiStrings.t("Baya Latano"), UiStrings.t("Baya Pinia")
        };
        RadioGroup bayas = new RadioGroup(context);
        int selected = BuddySettings.berry(context);
        RadioButton[] options = new RadioButton[4];
        for (int i = 0; i < options.length; i++) {
            options[i] = radio(names[i], i == selected);
            bayas.addView(options[i]);
        }
        bayas.setOnCheckedChangeListener((group, id) -> {
            for (int i = 0; i < options.length; i++)
                if (options[i].getId() == id)
                    FeedStore.prefs(context).edit().putInt("buddy_berry", i).apply();
        });
        addView(bayas);

        rule();
        option(UiStrings.t("Jugar"), "buddy_play", true);
        text(UiStrings.t("Juega con él cada 30 minutos."), 13, muted);
        option(UiStrings.t("Foto del día"), "buddy_photo", true);
        text(UiStrings.t("Una foto al día, sin cámara."), 13, muted);
        option(UiStrings.t("Recoger sus regalos"), "buddy_gifts", true);
        text(UiStrings.t("Abre los recuerdos y objetos que trae si hay espacio en la bolsa."), 13, muted);

        rule();
        care = text(careText(), 13, muted);
        rule();
        option("Encuentros sorpresa (Photobomb)", "photobomb_enabled", false);
        text("Independiente de Auto compañero. Comprueba una sorpresa con tu compañero y muestra únicamente la aparición confirmada por el juego. No garantiza un Pokémon ni repite resultados inciertos.", 13, muted);
        photo = text(PhotoStatus.status(context, true), 13, mint);
    }

    private String careText() {
        return UiStrings.t(BuddySettings.enabled(c) && CaptureBridge.buddyRouteHold()
                ? "Auto compañero en espera mientras la ruta controla el juego."
                : "Espera si estás en un encuentro, combate o incursión. Apagado por defecto.");
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(refresh);
    }

    @Override protected void onDetachedFromWindow() {
        handler.removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }

    private RadioButton radio(String label, boolean on) {
        RadioButton button = new RadioButton(c);
        button.setId(View.generateViewId());
        button.setText(UiStrings.t(label));
        button.setTextColor(ink);
        button.setTextSize(15);
        button.setButtonTintList(ColorStateList.valueOf(mint));
        button.setChecked(on);
        return button;
    }

    private void option(String label, String key, boolean def) {
        Switch toggle = new Switch(c);
        toggle.setText(UiStrings.t(label));
        toggle.setTextColor(ink);
        toggle.setTextSize(15);
        toggle.setPadding(0, dp(10), 0, dp(10));
        toggle.setThumbTintList(new ColorStateList(new int[][]{
                {android.R.attr.state_checked}, {}},
                new int[]{mint, muted}));
        toggle.setChecked(FeedStore.prefs(c).getBoolean(key, def));
        toggle.setOnCheckedChangeListener((button, value) ->
                FeedStore.prefs(c).edit().putBoolean(key, value).apply());
        addView(toggle);
    }
}
