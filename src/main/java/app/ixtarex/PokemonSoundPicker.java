/*
 * Builds a settings panel for one sound event: a title, an optional on/off switch, a drop-down
 * button showing the chosen sample, a collapsible list of every catalog sample, and listen/stop
 * preview buttons with a status line. The panel keeps no copy of the setting. refresh and
 * renderChoices re-read PokemonSoundSettings after every change, so the button text and the
 * checked option always match storage. All playback goes through PokemonSounds, and detaching the
 * panel stops any preview.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

final class PokemonSoundPicker extends LinearLayout {
    private final Context context;
    /**
     * Event index used for every settings read and write and every playback request. It must be an
     * index that PokemonSoundSettings accepts.
     */
    private final int event;
    private final Button selected;
    /**
     * Holds one radio button per catalog sample. It starts GONE and empty, and is filled only when
     * the drop-down is opened.
     */
    private final LinearLayout choices;
    private final TextView status;

    /**
     * Passes the sample's first four labels to CapturePriorityPicker.tr in the same language order
     * that title uses for its literals (Spanish, English, Portuguese, French), so labels needs at
     * least four entries.
     */
    static String label(PokemonSoundCatalog.Sample sample) {
        return CapturePriorityPicker.tr(
                sample.labels[0], sample.labels[1], sample.labels[2], sample.labels[3]);
    }

    /**
     * Any event other than the three tested, including SHINY_CAPTURED and HEAL, falls through to
     * the confirmed-shiny-catch title.
     */
    static String title(int event) {
        if (event == PokemonSoundSettings.MIGHTY) {
            return CapturePriorityPicker.tr("Captura formidable", "Mighty catch",
                    "Captura poderosa", "Capture puissante");
        }
        if (event == PokemonSoundSettings.GALAR) {
            return CapturePriorityPicker.tr("Ave de Galar detectada", "Galarian bird detected",
                    "Ave de Galar detectada", "Oiseau de Galar détecté");
        }
        if (event == PokemonSoundSettings.SHINY_DETECTED) {
            return CapturePriorityPicker.tr("Shiny salvaje detectado", "Wild shiny detected",
                    "Brilhante selvagem detectado", "Chromatique sauvage détecté");
        }
        return CapturePriorityPicker.tr("Captura shiny confirmada", "Confirmed shiny catch",
                "Captura brilhante confirmada", "Capture chromatique confirmée");
    }

    PokemonSoundPicker(Context context, int event, boolean includeToggle) {
        super(context);
        this.context = context;
        this.event = event;
        setOrientation(VERTICAL);
        int pad = dp(14);
        setPadding(pad, pad, pad, pad);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xff142436);
        panel.setCornerRadius(dp(18));
        panel.setStroke(dp(1), 0xff365063);
        setBackground(panel);

        TextView title = new TextView(context);
        title.setText(title(event));
        title.setTextSize(16);
        title.setTextColor(0xffedf5fc);
        title.setTypeface(null, Typeface.BOLD);
        addView(title);

        if (includeToggle) {
            Switch enabled = new Switch(context);
            enabled.setText(CapturePriorityPicker.tr("Activar sonido", "Enable sound",
                    "Ativar som", "Activer le son"));
            enabled.setTextColor(0xffc5d5e2);
            // Shows the stored flag, which falls back to defaultEnabled when the flag was never
            // written.
            enabled.setChecked(PokemonSoundSettings.enabled(context, event));
            enabled.setPadding(0, dp(9), 0, dp(9));
            enabled.setOnCheckedChangeListener((button, value) -> {
                PokemonSoundSettings.enabled(context, event, value);
                // Switching off also drops this event's queued and playing sounds, so a sound
                // already pending does not play after the user disabled it.
                if (!value) PokemonSounds.stopEvent(event);
            });
            addView(enabled);
        }

        // Created with empty text because refresh runs only after the choices container exists.
        selected = button("");
        selected.setTextColor(0xff74dfc1);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        addView(selected, new LayoutParams(-1, -2));
        choices = new LinearLayout(context);
        choices.setOrientation(VERTICAL);
        choices.setVisibility(GONE);
        addView(choices);
        refresh();

        selected.setOnClickListener(view -> {
            // The list is rebuilt on every open, so its checked option reflects the stored choice
            // even if that changed while the list was closed.
            boolean open = choices.getVisibility() != VISIBLE;
            choices.setVisibility(open ? VISIBLE : GONE);
            if (open) renderChoices();
        });

        LinearLayout actions = new LinearLayout(context);
        Button play = button(CapturePriorityPicker.tr("▶ Escuchar", "▶ Listen",
                "▶ Ouvir", "▶ Écouter"));
        Button stop = button(CapturePriorityPicker.tr("■ Detener muestra", "■ Stop preview",
                "■ Parar amostra", "■ Arrêter l’aperçu"));
        // Zero width with weight 1 on both buttons gives each half of the row.
        actions.addView(play, new LayoutParams(0, -2, 1));
        actions.addView(stop, new LayoutParams(0, -2, 1));
        addView(actions);

        status = new TextView(context);
        status.setTextSize(12);
        status.setTextColor(0xffaac1d1);
        addView(status);

        play.setOnClickListener(view -> listen());
        stop.setOnClickListener(view -> {
            PokemonSounds.stopPreview();
            // Clears the status line whether or not a preview was actually playing.
            status.setText("");
        });
    }

    private void refresh() {
        PokemonSoundCatalog.Sample sample = PokemonSoundCatalog.sample(
                PokemonSoundSettings.choice(context, event));
        // Example: sample number 7 yields text starting "07 · " followed by its label and the ▾
        // marker.
        selected.setText(String.format(Locale.getDefault(),
                "%02d · %s  ▾", sample.number, label(sample)));
    }

    private void renderChoices() {
        // Clearing first keeps each rebuild from appending a second copy of the list.
        choices.removeAllViews();
        String current = PokemonSoundSettings.choice(context, event);
        for (PokemonSoundCatalog.Sample sample : PokemonSoundCatalog.ALL) {
            RadioButton option = new RadioButton(context);
            option.setText(String.format(Locale.getDefault(),
                    "%02d · %s\n%.1f s", sample.number, label(sample), sample.millis / 1000d));
            option.setTextColor(0xffe4eef5);
            option.setTextSize(14);
            option.setPadding(dp(2), dp(7), dp(2), dp(7));
            option.setMinHeight(dp(56));
            option.setButtonTintList(ColorStateList.valueOf(0xff5fe0b7));
            // If the stored id matches no catalog sample, no option is checked.
            option.setChecked(sample.id.equals(current));
            // The choice is stored first, so refresh, the rebuilt list and listen's new Event all
            // read the new id. renderChoices replaces the very button that was tapped.
            option.setOnClickListener(view -> {
                PokemonSoundSettings.choice(context, event, sample.id);
                refresh();
                renderChoices();
                listen();
            });
            choices.addView(option, new LayoutParams(-1, -2));
        }
    }

    private void listen() {
        // preview only reports the checks made on the calling thread; the sound starts later on
        // the main thread, which is why success is worded as "requested". False means the media
        // stream is muted or at zero, or, for non-Galar events, the ringer or do-not-disturb
        // blocks it.
        boolean started = PokemonSounds.preview(context, event);
        status.setText(started
                ? CapturePriorityPicker.tr("Muestra solicitada · volumen multimedia del juego",
                "Preview requested · game media volume",
                "Amostra solicitada · volume de mídia do jogo",
                "Aperçu demandé · volume multimédia du jeu")
                : CapturePriorityPicker.tr("Sin sonido · revisa silencio y volumen multimedia",
                "No sound · check mute and media volume",
                "Sem som · confira o silêncio e o volume de mídia",
                "Aucun son · vérifiez le mode silencieux et le volume multimédia"));
    }

    private Button button(String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(0xffe4eef5);
        button.setBackgroundColor(0);
        button.setGravity(Gravity.CENTER_VERTICAL);
        return button;
    }

    /**
     * Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, giving 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDetachedFromWindow() {
        // stopPreview is global, so this ends any preview, not only one started from this panel.
        PokemonSounds.stopPreview();
        super.onDetachedFromWindow();
    }
}
