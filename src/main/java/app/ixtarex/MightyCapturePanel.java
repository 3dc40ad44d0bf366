package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class MightyCapturePanel extends LinearLayout {
    private final Context context;
    private final LinearLayout custom;

    MightyCapturePanel(Context context) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
        int padding = dp(14);
        setPadding(padding, padding, padding, padding);
        GradientDrawable style = new GradientDrawable();
        style.setColor(0xff261f25);
        style.setCornerRadius(dp(18));
        style.setStroke(dp(1), 0xff9f593f);
        setBackground(style);

        TextView title = text(
                CapturePriorityPicker.tr(
                        "Pokémon formidables", "Mighty Pokémon",
                        "Pokémon poderosos", "Pokémon puissants"),
                18, 0xffffbb83);
        title.setTypeface(null, Typeface.BOLD);
        addView(title);
        addView(text(
                CapturePriorityPicker.tr(
                        "Bayas independientes para Sencilla y Extrema. Se confirma la baya antes de lanzar; Safari Ball conserva su prioridad.",
                        "Independent berries for Simple and Extreme. The berry is confirmed before throwing; Safari Ball keeps priority.",
                        "Frutas independentes para Simples e Extremo. A fruta é confirmada antes do lançamento; a Bola Sáfari mantém a prioridade.",
                        "Baies indépendantes en Simple et Extrême. La baie est confirmée avant le lancer ; la Safari Ball reste prioritaire."),
                12, 0xffcdb5b0));

        toggle(CapturePriorityPicker.tr(
                "Autobaya para formidables", "Auto berry for Mighty Pokémon",
                "Fruta automática para poderosos", "Baie auto pour Pokémon puissants"),
                MightyBerrySettings.enabled(context, AutoBerrySettings.visual(context)),
                checked -> FeedStore.prefs(context).edit()
                .putBoolean(MightyBerrySettings.ENABLED, checked).apply());
        custom = new LinearLayout(context);
        custom.setOrientation(VERTICAL);
        toggle(CapturePriorityPicker.tr(
                "Usar mi orden general", "Use my general order",
                "Usar minha ordem geral", "Utiliser mon ordre général"),
                MightyBerrySettings.general(context), checked -> {
                    MightyBerrySettings.useGeneral(context, checked);
                    renderOrder();
                });
        addView(custom);
        renderOrder();

        toggle(CapturePriorityPicker.tr(
                "Sonido al capturar un formidable", "Sound on Mighty capture",
                "Som ao capturar um poderoso", "Son lors d’une capture puissante"),
                FeedStore.prefs(context).getBoolean("mighty_capture_sound", false),
                checked -> FeedStore.prefs(context).edit()
                        .putBoolean("mighty_capture_sound", checked).apply());
        toggle(CapturePriorityPicker.tr(
                "Vibración al capturar un formidable", "Vibrate on Mighty capture",
                "Vibrar ao capturar um poderoso", "Vibrer lors d’une capture puissante"),
                FeedStore.prefs(context).getBoolean("mighty_capture_vibrate", false),
                checked -> FeedStore.prefs(context).edit()
                        .putBoolean("mighty_capture_vibrate", checked).apply());
        addView(new PokemonSoundPicker(context, PokemonSoundSettings.MIGHTY, false));
        addView(text(
                CapturePriorityPicker.tr(
                        "Activar la autobaya no inicia la autocaptura. Sonido y vibración respetan el silencio del dispositivo.",
                        "Enabling auto berry does not start autocatch. Sound and vibration respect device silent mode.",
                        "Ativar a fruta automática não inicia a captura automática. Som e vibração respeitam o modo silencioso.",
                        "Activer les baies auto ne lance pas la capture auto. Son et vibration respectent le mode silencieux."),
                12, 0xffcdb5b0));
        for (boolean shiny : new boolean[]{false, true}) {
            Button preview = new Button(context);
            preview.setAllCaps(false);
            preview.setTextColor(0xffffbb83);
            preview.setBackgroundColor(Color.TRANSPARENT);
            preview.setText(CapturePriorityPicker.tr(
                    shiny
                            ? "Ver ejemplo formidable + shiny"
                            : "Ver ejemplo del aviso",
                    shiny
                            ? "Preview Mighty + shiny"
                            : "Preview capture notice",
                    shiny
                            ? "Ver exemplo poderoso + brilhante"
                            : "Ver exemplo do aviso",
                    shiny
                            ? "Aperçu puissant + chromatique"
                            : "Aperçu de la notification"));
            preview.setOnClickListener(view -> {
                String heading = CapturePriorityPicker.tr(
                        "VISTA PREVIA · FORMIDABLE", "PREVIEW · MIGHTY",
                        "PRÉVIA · PODEROSO", "APERÇU · PUISSANT") +
                        (shiny ? " · " + CapturePriorityPicker.tr(
                                "SHINY", "SHINY", "BRILHANTE", "CHROMATIQUE") : "");
                if (CaptureBridge.mightyPreview(
                        shiny, heading, "Dragonite",
                        CapturePriorityPicker.tr(
                                "Ejemplo visual · no es una captura real",
                                "Visual example · not a real capture",
                                "Exemplo visual · não é uma captura real",
                                "Exemple visuel · aucune capture réelle"))) {
                    OverlayService.closeForDocument();
                }
            });
            addView(preview);
        }
    }

    private void renderOrder() {
        custom.removeAllViews();
        custom.setVisibility(MightyBerrySettings.general(context) ? GONE : VISIBLE);
        if (MightyBerrySettings.general(context)) return;
        custom.addView(new CapturePriorityPicker(context, false,
                new CapturePriorityPicker.Storage() {
                    @Override
                    public String read() {
                        return MightyBerrySettings.order(
                                context, AutoBerrySettings.visual(context));
                    }

                    @Override
                    public void write(String order) {
                        FeedStore.prefs(context).edit()
                                .putString(MightyBerrySettings.ORDER, order).apply();
                    }
                }));
    }

    private interface Change { void set(boolean enabled); }

    private void toggle(String label, boolean enabled, Change change) {
        Switch toggle = new Switch(context);
        toggle.setText(label);
        toggle.setTextColor(0xffedf5fc);
        toggle.setTextSize(14);
        toggle.setPadding(0, dp(10), 0, dp(10));
        toggle.setChecked(enabled);
        toggle.setThumbTintList(ColorStateList.valueOf(0xffffb47b));
        toggle.setOnCheckedChangeListener((button, checked) ->
                change.set(checked));
        addView(toggle);
    }

    private TextView text(String value, int sp, int color) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(color);
        text.setPadding(0, dp(5), 0, dp(5));
        return text;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
