/*
 * Builds the tweaks screen from JournalPanel helpers: a performance section with four profile
 * cards and a collapsible block of manual settings, then switches and radio groups for comfort
 * options. Every control reads its initial state from FeedStore preferences and writes back
 * immediately on change, under the keys TweakSettings reads. Profile cards store the choice
 * through TweakSettings.select and then rerun a shared refresh that restyles the cards and shows
 * the manual block only for the custom profile.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

final class TweakPanel extends JournalPanel {
    /**
     * Sections are added top to bottom in this order, so reordering these calls reorders the
     * screen.
     */
    TweakPanel(Context context) {
        super(context);
        heading(UiStrings.t("Mejoras"));
        text(UiStrings.t("Ajustes para que el juego vaya más fluido y te interrumpa menos."),
                14, 0xffaac0d0);
        rule();
        performance();
        rule();
        text("Comodidad", 15, 0xff5fe0b7);
        option(UiStrings.t("Omitir diálogos de personajes"), "tweak_dialogs");
        text(UiStrings.t("Pasa solo los textos del profesor Willow y otros personajes. Si te pide elegir algo, lo deja para ti."), 13, 0xffaac0d0);
        option(UiStrings.t("Omitir noticias y avisos"), "tweak_news");
        text(UiStrings.t("Cierra las noticias al abrir el juego y responde «Quizá más tarde» al aviso de Sincroaventura que sale al empezar una ruta."), 13, 0xffaac0d0);
        option(UiStrings.t("Ocultar resumen semanal"), "tweak_weekly_summary");
        text(UiStrings.t("Reclama las recompensas del desafío semanal sin mostrar su ventana. Un aviso superior resume lo recibido."), 13, 0xffaac0d0);
        option(UiStrings.t("Ocultar anuncios de medallas"), "tweak_medals");
        text(UiStrings.t("Cierra el anuncio de las medallas ya obtenidas. Puedes consultarlas en tu perfil."), 13, 0xffaac0d0);
        option(UiStrings.t("Ocultar aviso de velocidad"), "tweak_speed_notice");
        text(UiStrings.t("Cierra «Vas demasiado rápido». Durante la búsqueda shiny se aplica automáticamente."), 13, 0xffaac0d0);
        option(UiStrings.t("Omitir animaciones largas"), "tweak_animations");
        text(UiStrings.t("Omite las escenas de evolución y megaevolución, sus registros de Pokédex y las pantallas de subida de nivel."), 13, 0xffaac0d0);
        option("Forzar transferencia", "tweak_force_transfer");
        text(UiStrings.t("En la selección múltiple, transfiere también variocolor y especiales de una vez. Nunca favoritos, compañero ni defensores de gimnasio; siempre pide confirmación."),
                13, 0xffaac0d0);
        option(UiStrings.t("Atenuar pantalla en reposo"), "tweak_dim");
        text(UiStrings.t("Si no tocas la pantalla en un rato, la oscurece y el juego sigue. Al tocar vuelve el brillo."), 13, 0xffaac0d0);
        // Radio index maps to 1, 3 or 5 minutes; any stored value other than 1 or 5 selects index
        // 1, matching the 3-minute fallback of TweakSettings.dimMinutes.
        final int[] dimMinutes = {1, 3, 5};
        int current = TweakSettings.dimMinutes(context);
        group(new String[]{"Tras 1 minuto", "Tras 3 minutos", "Tras 5 minutos"},
                current == 1 ? 0 : current == 5 ? 2 : 1,
                (i) -> FeedStore.prefs(context).edit().putInt("tweak_dim_minutes",
                        dimMinutes[i]).apply());
    }

    /**
     * The text, group and option helpers add their views to the panel itself, so the manual
     * settings are built in place and then moved into the manual container.
     */
    private void performance() {
        TextView title = text("Rendimiento", 18, 0xff5fe0b7);
        title.setTypeface(null, Typeface.BOLD);
        text("Elige cómo quieres jugar", 14, 0xffaac0d0);
        String[] help = {"Conserva tus ajustes manuales de mapa y fotogramas.",
                "30 FPS y menos decoraciones. Actualización normal del mapa.",
                "30 FPS, escenario 3D al 75% cuando esté disponible y menos sombras y efectos.",
                "Como Ligero. Tras 12 segundos sin tocar, descansa el dibujo 3D mientras captura o gira. Toca para volver."};
        LinearLayout cards = new LinearLayout(c);
        cards.setOrientation(LinearLayout.VERTICAL);
        addView(cards);
        // The manual container is created here but added only after the explanatory text below, so
        // it sits under that text.
        LinearLayout manual = new LinearLayout(c);
        manual.setOrientation(LinearLayout.VERTICAL);
        // Both arrays are indexed by profile number 0 to 3, the same range TweakSettings.profile
        // clamps to, so the selected value always addresses a card.
        View[] profileCards = new View[4];
        TextView[] labels = new TextView[4];
        // Rebuilds each card's background every time: the selected card gets the highlight fill, a
        // 2 dp accent stroke and a filled bullet, the others a 1 dp border and a hollow bullet.
        Runnable refresh = () -> {
            int selected = TweakSettings.profile(c);
            for (int i = 0; i < 4; i++) {
                GradientDrawable card = new GradientDrawable();
                card.setCornerRadius(dp(16));
                card.setColor(i == selected ? 0xff173d42 : 0xff132638);
                card.setStroke(dp(i == selected ? 2 : 1), i == selected ? 0xff5fe0b7 : 0xff30485c);
                profileCards[i].setBackground(card);
                labels[i].setText((i == selected ? "●  " : "○  ") + TweakSettings.profileName(i));
                profileCards[i].setSelected(i == selected);
            }
            manual.setVisibility(selected == TweakSettings.PROFILE_CUSTOM ? View.VISIBLE : View.GONE);
        };
        for (int i = 0; i < 4; i++) {
            // Copies the loop variable so each click lambda captures its own profile number.
            int index = i;
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(14), dp(10), dp(14), dp(10));
            TextView name = new TextView(c);
            name.setTextSize(17);
            name.setTextColor(0xffedf5fc);
            name.setTypeface(null, Typeface.BOLD);
            row.addView(name);
            labels[i] = name;
            TextView detail = new TextView(c);
            detail.setText(UiStrings.t(help[i]));
            detail.setTextSize(13);
            detail.setTextColor(0xffaac0d0);
            detail.setPadding(0, dp(5), 0, 0);
            row.addView(detail);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, dp(4), 0, dp(4));
            cards.addView(row, params);
            profileCards[i] = row;
            row.setFocusable(true);
            // Saves the chosen profile and restyles all cards at once.
            row.setOnClickListener((v) -> {
                TweakSettings.select(c, index);
                refresh.run();
            });
        }
        text("La ubicación y las automatizaciones siguen funcionando. El dibujo vuelve al tocar, abrir un encuentro o combatir. No cambia la resolución de Android.", 13, 0xffaac0d0);
        addView(manual);
        // Child count right after the manual container was added; every child added from here on
        // belongs to the manual block.
        int manualTop = getChildCount();
        text("Ajustes manuales", 15, 0xff5fe0b7);
        // The radio index is stored directly as tweak_level 0 to 4, the range customLevel clamps
        // to.
        group(new String[]{"Mapa original", "Sin edificios", "Sin edificios, parques ni agua",
                        "También sin clima", "Mapa mínimo"}, TweakSettings.customLevel(c),
                (i) -> FeedStore.prefs(c).edit().putInt("tweak_level", i).apply());
        text("Límite de fotogramas", 13, 0xff5fe0b7);
        // Index 0 stores 0, meaning no frame limit of its own; a stored value other than 30 or 60
        // selects that first button.
        final int[] fpsValues = {0, 30, 60};
        int currentFps = TweakSettings.customFps(c);
        group(new String[]{"Como el juego", "30 FPS", "60 FPS"},
                currentFps == 30 ? 1 : currentFps == 60 ? 2 : 0,
                (i) -> FeedStore.prefs(c).edit().putInt("tweak_fps", fpsValues[i]).apply());
        option("Carga rápida del mapa", "tweak_fast_map");
        text("Actualiza antes el mapa y la proximidad de Pokémon ya recibidos. Puede consumir más datos y batería; no aumenta las apariciones ni el alcance.", 13, 0xffaac0d0);
        // Move the manual settings added above into the collapsible container
        while (getChildCount() > manualTop) {
            // Always takes the child at manualTop, since removing it shifts the next one into that
            // slot; with manualTop 9 and 14 children the loop runs five times.
            View moved = getChildAt(manualTop);
            removeViewAt(manualTop);
            manual.addView(moved);
        }
        // Runs after every card and label exists, so refresh never meets an empty array slot.
        refresh.run();
    }

    /**
     * Generated ids let the listener map the checked id back to an array index. The listener is
     * attached after the initial setChecked, so building the group does not call pick.
     */
    private void group(String[] labels, int selected, Pick pick) {
        RadioGroup group = new RadioGroup(c);
        RadioButton[] buttons = new RadioButton[labels.length];
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(c);
            button.setId(View.generateViewId());
            button.setText(UiStrings.t(labels[i]));
            button.setTextColor(0xffedf5fc);
            button.setTextSize(15);
            button.setButtonTintList(ColorStateList.valueOf(0xff5fe0b7));
            button.setChecked(i == selected);
            buttons[i] = button;
            group.addView(button);
        }
        group.setOnCheckedChangeListener((radioGroup, id) -> {
            for (int i = 0; i < buttons.length; i++) if (buttons[i].getId() == id) pick.on(i);
        });
        addView(group);
    }

    /**
     * Starts from the stored boolean, false when absent, and saves each toggle immediately under
     * the same key.
     */
    private Switch option(String label, String key) {
        Switch button = new Switch(c);
        button.setText(UiStrings.t(label));
        button.setTextColor(0xffedf5fc);
        button.setTextSize(15);
        button.setPadding(0, dp(10), 0, dp(10));
        // Thumb is tinted accent when checked and grey in every other state, since the empty state
        // set matches anything.
        button.setThumbTintList(new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[0]}, new int[]{0xff5fe0b7, 0xffaac0d0}));
        button.setChecked(FeedStore.prefs(c).getBoolean(key, false));
        button.setOnCheckedChangeListener((view, checked) ->
                FeedStore.prefs(c).edit().putBoolean(key, checked).apply());
        addView(button);
        return button;
    }

    /**
     * Callback receiving the index of the radio button the user checked.
     */
    private interface Pick { void on(int index); }
}
