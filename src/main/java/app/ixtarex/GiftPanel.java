/*
 * Builds the gift settings screen on JournalPanel. Each switch reads and writes one boolean in
 * FeedStore's preferences, and a radio group stores the minimum friendship level as an index from
 * 0 to 4. Changes are saved at once with apply, so GiftSettings sees them on its next read. The
 * defaults passed here match those in GiftSettings.flags and must stay in step with them.
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

final class GiftPanel extends JournalPanel {
    GiftPanel(Context c) {
        super(c);
        heading(UiStrings.t("Gestor de regalos"));
        text(UiStrings.t("Abre y env\u00eda regalos a tus amigos en segundo plano, empezando por los de mayor nivel de amistad."), 14, 0xffaac0d0);
        option(UiStrings.t("Activar Auto regalo"), "gift_enabled", false);
        text(UiStrings.t("Revisa al entrar a jugar, al salir de tu lista de amigos y cada 30 minutos."), 13, 0xffaac0d0);
        rule();
        option(UiStrings.t("Abrir regalos recibidos"), "gift_open", true);
        text(UiStrings.t("Se detiene al llegar al l\u00edmite diario o con la bolsa llena."), 13, 0xffaac0d0);
        option(UiStrings.t("Enviar regalos"), "gift_send", true);
        text(UiStrings.t("Usa los regalos m\u00e1s antiguos de tu bolsa. Solo env\u00eda si el amigo puede recibirlo."), 13, 0xffaac0d0);
        option(UiStrings.t("Incluir calcoman\u00eda"), "gift_stickers", false);
        rule();
        text(UiStrings.t("Solo amigos con nivel"), 13, 0xff5fe0b7);
        // Array order defines the stored level, so index 0 means all friends and 4 the highest
        // level; GiftSettings.minLevel clamps stored values into this range.
        String[] names = {UiStrings.t("Todos"), UiStrings.t("Buen amigo o m\u00e1s"), UiStrings.t("Gran amigo o m\u00e1s"), UiStrings.t("Ultra amigo o m\u00e1s"), "Mejor amigo"};
        RadioGroup group = new RadioGroup(c);
        int chosen = GiftSettings.minLevel(c);
        RadioButton[] buttons = new RadioButton[names.length];
        for (int i = 0; i < names.length; i++) {
            // The initial check is set before the listener is attached, so building the group
            // writes nothing.
            buttons[i] = radio(names[i], i == chosen);
            group.addView(buttons[i]);
        }
        group.setOnCheckedChangeListener((g, id) -> {
            for (int i = 0; i < buttons.length; i++)
                if (buttons[i].getId() == id) FeedStore.prefs(c).edit().putInt("gift_min_level", i).apply();
        });
        addView(group);
        rule();
        option(UiStrings.t("Estado en la lista de amigos"), "gift_pills", true);
        text(UiStrings.t("Muestra junto a cada amigo si tienes un regalo suyo por abrir y si ya le enviaste uno."), 13, 0xffaac0d0);
        text(UiStrings.t("Espera si est\u00e1s en un encuentro, combate o incursi\u00f3n. Apagado por defecto."), 13, 0xffaac0d0);
    }

    private RadioButton radio(String name, boolean checked) {
        RadioButton b = new RadioButton(c);
        b.setId(View.generateViewId());
        b.setText(UiStrings.t(name));
        b.setTextColor(0xffedf5fc);
        b.setTextSize(15f);
        b.setButtonTintList(ColorStateList.valueOf(0xff5fe0b7));
        b.setChecked(checked);
        return b;
    }

    private void option(String label, String key, boolean def) {
        Switch s = new Switch(c);
        s.setText(UiStrings.t(label));
        s.setTextColor(0xffedf5fc);
        s.setTextSize(15f);
        s.setPadding(0, dp(10), 0, dp(10));
        s.setThumbTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{0xff5fe0b7, 0xffaac0d0}));
        // Shows the stored value, or def when the key was never written.
        s.setChecked(FeedStore.prefs(c).getBoolean(key, def));
        s.setOnCheckedChangeListener((b, enabled) ->
                FeedStore.prefs(c).edit().putBoolean(key, enabled).apply());
        addView(s);
    }
}
