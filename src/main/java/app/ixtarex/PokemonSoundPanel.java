package app.ixtarex;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class PokemonSoundPanel extends LinearLayout {
    PokemonSoundPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        PokemonSoundSettings.migrate(context);
        TextView title = new TextView(context);
        title.setText(CapturePriorityPicker.tr("Sonidos de Pokémon", "Pokémon sounds",
                "Sons de Pokémon", "Sons Pokémon"));
        title.setTextSize(22);
        title.setTextColor(0xff5fe0b7);
        addView(title);

        TextView note = new TextView(context);
        note.setText(CapturePriorityPicker.tr(
                "16 muestras. Cada aviso conserva su elección. Escuchar no activa sonidos ni automatizaciones; el volumen lo controla Android.",
                "16 samples. Each alert keeps its own selection. Listening enables no sounds or automations; Android controls the volume.",
                "16 amostras. Cada aviso mantém sua escolha. Ouvir não ativa sons nem automações; o Android controla o volume.",
                "16 extraits. Chaque alerte conserve son choix. L’écoute n’active aucun son ni automatisme ; Android contrôle le volume."));
        note.setTextColor(0xffaac1d1);
        note.setTextSize(13);
        addView(note);

        for (int event : new int[]{PokemonSoundSettings.MIGHTY, PokemonSoundSettings.GALAR,
                PokemonSoundSettings.SHINY_DETECTED, PokemonSoundSettings.SHINY_CAPTURED}) {
            LinearLayout.LayoutParams spacing = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            spacing.topMargin = Math.round(12 * getResources().getDisplayMetrics().density);
            addView(new PokemonSoundPicker(context, event, true), spacing);
        }

        Switch heal = new Switch(context);
        heal.setText(CapturePriorityPicker.tr(
                "Centro Pokémon · autocuración confirmada",
                "Pokémon Center · confirmed healing",
                "Centro Pokémon · cura confirmada", "Centre Pokémon · soins confirmés"));
        heal.setTextColor(0xffedf5fc);
        heal.setChecked(PokemonSoundSettings.enabled(context, PokemonSoundSettings.HEAL));
        heal.setOnCheckedChangeListener((button, checked) -> FeedStore.prefs(context)
                .edit()
                .putBoolean("heal_notice_sound", checked).apply());
        addView(heal);

        Button preview = new Button(context);
        preview.setAllCaps(false);
        preview.setText(CapturePriorityPicker.tr("Escuchar Centro Pokémon", "Preview Pokémon Center",
                "Ouvir Centro Pokémon", "Écouter Centre Pokémon"));
        preview.setOnClickListener(button -> PokemonSounds.preview(context, PokemonSoundSettings.HEAL));
        addView(preview);
    }
}
