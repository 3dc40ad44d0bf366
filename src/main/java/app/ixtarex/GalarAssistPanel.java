package app.ixtarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

final class GalarAssistPanel extends JournalPanel {
    GalarAssistPanel(Context context) {
        super(context);
        render();
    }

    private void render() {
        removeAllViews();
        final GalarSettings.Choice settings = GalarSettings.read(context);
        LinearLayout hero = new LinearLayout(context);
        hero.setGravity(Gravity.CENTER);
        hero.setPadding(dp(8), dp(14), dp(8), dp(14));
        android.graphics.drawable.GradientDrawable background =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                        new int[] { 0xff382650, 0xff132c43, 0xff0e3537 });
        background.setCornerRadius(dp(22));
        hero.setBackground(background);
        for (int art : new int[] { 10169, 10170, 10171 }) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(GalarAlert.name(
                    art == 10169 ? 144
                            : art == 10170 ? 145 : 146));
            hero.addView(image, new LinearLayout.LayoutParams(0, dp(100), 1f));
            try (InputStream input = context.getAssets().open(
                    "galar/" + (art == 10169 ? "articuno"
                            : art == 10170 ? "zapdos" : "moltres")
                            + ".png")) {
                image.setImageBitmap(BitmapFactory.decodeStream(input));
            } catch (IOException ignored) {
            }
        }
        addView(hero);
        heading("Asistencia de Aves de Galar");
        text("Articuno · Zapdos · Moltres", 13, 0xffaac0d0);
        rule();
        pref("Avisar cuando aparezca un ave de Galar", "galar_alert", true);
        text("Un aviso fijo muestra al ave de Galar y permite abrir su encuentro. La caminata o ruta queda en pausa hasta que la reanudes.", 12, 0xffaac0d0);
        pref("Sonido de aves de Galar", "galar_sound", true);
        addView(new PokemonSoundPicker(context, 1, false));
        action("Ver ejemplo del aviso", () -> GalarAlerts.preview(context));
        rule();
        pref("Auto-capturar aves de Galar", "galar_autocatch", false);
        text("Abre el encuentro visual, espera el cooldown y captura con las bolas disponibles. Apagado por defecto.", 13, 0xffaac0d0);
        rule();
        text("Master Ball opcional", 19, 0xff5fe0b7);
        text(settings.account.key.isEmpty() ? UiStrings.t("Espera a que se reconozca la cuenta del juego") : settings.account.trainer, 13, 0xffaac0d0);
        Switch master = new Switch(context);
        master.setText(UiStrings.t("Permitir Master Ball"));
        master.setTextColor(0xffedf5fc);
        master.setChecked(settings.master);
        addView(master);
        master.setOnCheckedChangeListener((button, checked) -> {
            master.setOnCheckedChangeListener(null);
            master.setChecked(settings.master);
            change(settings, checked, settings.hundo, settings.threshold, settings.pinia);
        });
        text("Nunca se usa en shiny ni con IV o shiny sin confirmar. Este permiso no enciende la autocaptura.", 13, 0xffaac0d0);
        action(settings.hundo ? "Regla: solo hundo · 15/15/15" : "Regla: IV superior al umbral",
                () -> show(new AlertDialog.Builder(context)
                .setTitle(UiStrings.t("Regla de Master Ball"))
                .setSingleChoiceItems(new String[] {
                        UiStrings.t("IV superior al umbral"), UiStrings.t("Solo hundo · 15/15/15") },
                        settings.hundo ? 1 : 0, (dialog, index) -> {
                    dialog.dismiss();
                    change(settings, settings.master, index == 1, settings.threshold, settings.pinia);
                }).setNegativeButton(UiStrings.t("Cancelar"), null).create()));
        if (!settings.hundo) {
            TextView threshold = text(UiStrings.t("IV superior a") + " "
                    + settings.threshold + "%", 15, 0xffedf5fc);
            SeekBar bar = new SeekBar(context);
            bar.setMax(9);
            bar.setProgress(settings.threshold - 90);
            bar.setContentDescription(UiStrings.t("Umbral de IV"));
            addView(bar);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                    threshold.setText(UiStrings.t("IV superior a") + " "
                            + (progress + 90) + "%");
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    int next = seekBar.getProgress() + 90;
                    if (next != settings.threshold) {
                        change(settings, settings.master, false, next, settings.pinia);
                    }
                }
            });
        }
        text("Se compara el IV exacto, sin redondear. Sin Master Ball o sin cumplir la regla, usa bolas ordinarias.", 12, 0xffaac0d0);
        rule();
        text("Si el ave es shiny", 18, 0xff5fe0b7);
        text("Usa Ultra Ball y conserva la baya activa. Sin Ultra Ball, deja el encuentro para captura manual.", 13, 0xffaac0d0);
        action(settings.pinia ? "Pinia → Frambu Dorada" : "Frambu Dorada → Pinia",
                () -> change(settings, settings.master, settings.hundo, settings.threshold, !settings.pinia));
    }

    private void change(GalarSettings.Choice base, boolean master, boolean hundo,
                        int threshold, boolean pinia) {
        if (master && !ProAccess.allowed(context)) {
            Toast.makeText(context, UiStrings.t("Requiere suscripción"),
                    Toast.LENGTH_SHORT).show();
            render();
            return;
        }
        Runnable save = () -> {
            if (!GalarSettings.save(context, base, master, hundo, threshold, pinia, true)) {
                Toast.makeText(context, UiStrings.t("La cuenta o los ajustes cambiaron. Revisa de nuevo."),
                        Toast.LENGTH_SHORT).show();
            }
            render();
        };
        if (master && (!base.master || base.hundo != hundo || base.threshold != threshold)) {
            String rule = hundo ? UiStrings.t("Solo hundo · 15/15/15")
                    : UiStrings.t("IV superior a") + " " + threshold + "%";
            show(new AlertDialog.Builder(context)
                    .setTitle(UiStrings.t("¿Autorizar el uso de Master Ball?"))
                    .setMessage(base.account.trainer + "\n" + rule + "\n\n" + UiStrings.t("Podrá gastar una Master Ball en un ave de Galar no shiny que cumpla esta regla. No se repetirá un gasto sin confirmar."))
                    .setNegativeButton(UiStrings.t("No"), (dialog, id) -> render())
                    .setPositiveButton(UiStrings.t("Sí, autorizar"), (dialog, id) -> save.run())
                    .setOnCancelListener(dialog -> render()).create());
        } else {
            save.run();
        }
    }

    private void show(AlertDialog dialog) {
        if (!(context instanceof Activity) && dialog.getWindow() != null) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        dialog.show();
    }

    private void pref(String title, String key, boolean defaultValue) {
        Switch toggle = new Switch(context);
        toggle.setText(UiStrings.t(title));
        toggle.setTextColor(0xffedf5fc);
        toggle.setTextSize(14);
        toggle.setPadding(dp(4), dp(12), dp(4), dp(12));
        toggle.setChecked(FeedStore.prefs(context).getBoolean(key, defaultValue));
        toggle.setOnCheckedChangeListener((button, checked) ->
                FeedStore.prefs(context).edit().putBoolean(key, checked).apply());
        addView(toggle);
    }
}
