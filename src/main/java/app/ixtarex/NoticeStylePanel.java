/*
 * Chooses the look of the in-game notice card: 0 simple, 1 card, 2 card with shadow (the default),
 * saved with NoticeStyle.save. The bridge sends the style with each notice and shows style 2 as 1
 * when the engine cannot draw the shadow, so the panel says so. While attached it re-reads the
 * engine's capabilities once a second: styles (noticeStylesReady), shadow (noticeShadowReady) and
 * entry animation (noticeMotionReady).
 */
package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

final class NoticeStylePanel extends JournalPanel {
    private final TextView readiness;
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            update();
            if (isAttachedToWindow()) postDelayed(this, 1000);
        }
    };

    NoticeStylePanel(Context context) {
        super(context);
        text(UiStrings.t("Estilo de la ficha"), 16, mint);
        String[] names = {UiStrings.t("Sencillo"), UiStrings.t("Tarjeta"),
                UiStrings.t("Tarjeta con sombra")};
        RadioGroup group = new RadioGroup(context);
        RadioButton[] options = new RadioButton[names.length];
        int selected = NoticeStyle.read(context);
        for (int i = 0; i < names.length; i++) {
            RadioButton option = new RadioButton(context);
            option.setId(View.generateViewId());
            option.setText(names[i]);
            option.setTextColor(ink);
            option.setTextSize(15);
            option.setButtonTintList(ColorStateList.valueOf(mint));
            option.setChecked(i == selected);
            options[i] = option;
            group.addView(option);
        }
        group.setOnCheckedChangeListener((radios, id) -> {
            for (int i = 0; i < options.length; i++)
                if (options[i].getId() == id) NoticeStyle.save(context, i);
            update();
        });
        addView(group);
        readiness = text("", 13, muted);
        update();
    }

    private void update() {
        String value;
        if (!CaptureBridge.noticeStylesReady()) {
            value = UiStrings.t("Abre Pokémon GO para aplicar el estilo. Con un motor anterior se usa la ficha básica.");
        } else if (NoticeStyle.read(c) == 2 && !CaptureBridge.noticeShadowReady()) {
            value = UiStrings.t("Este motor aún no dibuja la sombra: se muestra como Tarjeta hasta reiniciar Pokémon GO.");
        } else {
            value = UiStrings.t("Estilo activo en el juego.")
                    + (CaptureBridge.noticeMotionReady() ? " " + UiStrings.t("Con animación de entrada.") : "");
        }
        if (!value.contentEquals(readiness.getText())) readiness.setText(value);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(refresh);
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }
}
