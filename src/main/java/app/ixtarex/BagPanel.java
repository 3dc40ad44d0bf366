package app.ixtarex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Auto Bag settings: a maximum kept for each item; a negative maximum means no limit.
 */
final class BagPanel extends JournalPanel {
    static final String[] NAMES = {"Poké Ball", "Great Ball", "Ultra Ball", "Frambuesa", "Yapana",
        "Pinia", "Frambuesa dorada", "Piña plateada", "Poción", "Súper poción",
        "Hiperpoción", "Poción máxima", "Revivir", "Revivir máximo"};
    static final int[] COLORS = {0xFFEE4035, 0xFF2A7BE4, 0xFFF2C40D, 0xFFD8402F, 0xFFEFC531,
        0xFFE26FB0, 0xFFE8B339, 0xFFB8C4CC, 0xFFE24FA0, 0xFFF08A24, 0xFFF2C40D, 0xFF2A7BE4,
        0xFFC9A227, 0xFFF4C542};
    static final int[] KIND = {0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3};
    private static final int STEP = 25;

    BagPanel(Context context) {
        super(context);
        heading(UiStrings.t("Auto Bolsa"));
        text(UiStrings.t("Cuando la bolsa se llena, tira el excedente de cada ítem hasta el máximo que marques. Deja un ítem en «sin límite» para no tocarlo."), 14, 0xFFAAC0D0);
        toggle(UiStrings.t("Activar Auto Bolsa"), "bag_enabled");
        rule();
        text(UiStrings.t("Máximo por ítem"), 14, 0xFF5FE0B7);
        for (int index = 0; index < 14 && index < NAMES.length; index++) row(index);
        rule();
        text(UiStrings.t("Reciclar es solo inventario: no gasta ni afecta tu cooldown. Reacciona al instante cuando la bolsa se llena y revisa cada minuto por si giras a mano. Apagado por defecto."), 13, 0xFFAAC0D0);
    }

    private void toggle(String label, String key) {
        Switch control = new Switch(c);
        control.setText(UiStrings.t(label));
        control.setTextColor(0xFFEDF5FC);
        control.setTextSize(15);
        control.setPadding(0, dp(10), 0, dp(10));
        control.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
            new int[]{0xFF5FE0B7, 0xFFAAC0D0}));
        control.setChecked(FeedStore.prefs(c).getBoolean(key, false));
        control.setOnCheckedChangeListener((ignored, checked) ->
            FeedStore.prefs(c).edit().putBoolean(key, checked).apply());
        addView(control);
    }

    private void row(int index) {
        LinearLayout line = new LinearLayout(c);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(6), 0, dp(6));

        View icon = new View(c);
        icon.setBackground(new ItemIcon(COLORS[index], KIND[index]));
        LinearLayout.LayoutParams iconSize = new LinearLayout.LayoutParams(dp(22), dp(22));
        iconSize.setMargins(0, 0, dp(12), 0);
        line.addView(icon, iconSize);

        TextView name = new TextView(c);
        name.setText(UiStrings.t(NAMES[index]));
        name.setTextColor(0xFFEDF5FC);
        name.setTextSize(15);
        line.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView value = new TextView(c);
        value.setTextColor(0xFF5FE0B7);
        value.setTextSize(14);
        value.setGravity(Gravity.CENTER);
        Button less = step("−");
        Button more = step("+");
        line.addView(less);
        line.addView(value, new LinearLayout.LayoutParams(dp(96), ViewGroup.LayoutParams.WRAP_CONTENT));
        line.addView(more);
        updateVal(value, index);

        less.setOnClickListener(ignored -> {
            int current = BagSettings.max(c, index);
            BagSettings.max(c, index, current <= 0 ? -1 : Math.max(0, current - STEP));
            updateVal(value, index);
        });
        more.setOnClickListener(ignored -> {
            int current = BagSettings.max(c, index);
            BagSettings.max(c, index, current < 0 ? 0 : Math.min(99999, current + STEP));
            updateVal(value, index);
        });
        addView(line);
    }

    private void updateVal(TextView value, int index) {
        int current = BagSettings.max(c, index);
        value.setText(UiStrings.t(current < 0 ? UiStrings.t("sin límite") : String.valueOf(current)));
    }

    private Button step(String label) {
        Button button = new Button(c);
        button.setText(UiStrings.t(label));
        button.setAllCaps(false);
        button.setTextSize(18);
        button.setTextColor(0xFFEDF5FC);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF213549);
        background.setCornerRadius(dp(10));
        button.setBackground(background);
        button.setPadding(0, 0, 0, 0);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(46), dp(42)));
        return button;
    }

    static final class ItemIcon extends Drawable {
        private final int color, kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ItemIcon(int color, int kind) {
            this.color = color;
            this.kind = kind;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
            float r = Math.min(bounds.width(), bounds.height()) / 2f - 1f;
            switch (kind) {
                case 0: ball(canvas, cx, cy, r); break;
                case 1: berry(canvas, cx, cy, r); break;
                case 2: potion(canvas, cx, cy, r); break;
                default: revive(canvas, cx, cy, r); break;
            }
        }

        private void ball(Canvas canvas, float cx, float cy, float r) {
            paint.setStyle(Paint.Style.FILL);
            canvas.save();
            canvas.clipRect(cx - r, cy - r, cx + r, cy);
            paint.setColor(color);
            canvas.drawCircle(cx, cy, r, paint);
            canvas.restore();
            canvas.save();
            canvas.clipRect(cx - r, cy, cx + r, cy + r);
            paint.setColor(0xFFF2F5F7);
            canvas.drawCircle(cx, cy, r, paint);
            canvas.restore();
            paint.setColor(0x66FFFFFF);
            canvas.drawOval(new RectF(cx - r * .58f, cy - r * .74f, cx - r * .04f, cy - r * .30f), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * .22f);
            paint.setColor(0xFF1B2A38);
            canvas.drawLine(cx - r, cy, cx + r, cy, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF1B2A38);
            canvas.drawCircle(cx, cy, r * .32f, paint);
            paint.setColor(0xFFF2F5F7);
            canvas.drawCircle(cx, cy, r * .17f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f);
            paint.setColor(0x55000000);
            canvas.drawCircle(cx, cy, r, paint);
        }

        private void berry(Canvas canvas, float cx, float cy, float r) {
            float bodyY = cy + r * .16f;
            float bodyR = r * .74f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF4CAF50);
            Path leaf = new Path();
            leaf.moveTo(cx + r * .04f, cy - r * .42f);
            leaf.quadTo(cx + r * .64f, cy - r * .94f, cx + r * .80f, cy - r * .40f);
            leaf.quadTo(cx + r * .34f, cy - r * .32f, cx + r * .04f, cy - r * .28f);
            leaf.close();
            canvas.drawPath(leaf, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, r * .07f));
            paint.setColor(0xFF3C8C40);
            canvas.drawLine(cx + r * .14f, cy - r * .38f, cx + r * .60f, cy - r * .58f, paint);
            paint.setStrokeWidth(r * .13f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(cx, cy - r * .30f, cx, bodyY - bodyR * .72f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            Path body = new Path();
            body.moveTo(cx, bodyY + bodyR * 1.22f);
            body.cubicTo(cx - bodyR * 1.15f, bodyY + bodyR * .30f, cx - bodyR, bodyY - bodyR * .82f, cx, bodyY - bodyR);
            body.cubicTo(cx + bodyR, bodyY - bodyR * .82f, cx + bodyR * 1.15f, bodyY + bodyR * .30f, cx, bodyY + bodyR * 1.22f);
            body.close();
            canvas.drawPath(body, paint);
            paint.setColor(0x59FFFFFF);
            canvas.drawCircle(cx - bodyR * .34f, bodyY - bodyR * .28f, bodyR * .26f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0x33000000);
            canvas.drawPath(body, paint);
        }

        private void potion(Canvas canvas, float cx, float cy, float r) {
            float bodyLeft = cx - r * .66f;
            float top = cy - r * .10f;
            float bottom = cy + r * .92f;
            float neckHalf = r * .23f;
            float neckTop = cy - r * .80f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawRoundRect(new RectF(bodyLeft, top - r * .18f, cx + r * .66f, bottom), r * .38f, r * .38f, paint);
            canvas.drawRect(new RectF(cx - neckHalf, neckTop, cx + neckHalf, top), paint);
            paint.setColor(0xFF3A4A5A);
            canvas.drawRoundRect(new RectF(cx - r * .46f * .8f, neckTop - r * .26f, cx + r * .46f * .8f, neckTop + r * .06f), r * .12f, r * .12f, paint);
            paint.setColor(0x4DFFFFFF);
            canvas.drawCircle(cx - r * .38f * .66f, cy + r * .22f, r * .66f * .30f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0x33000000);
            canvas.drawRoundRect(new RectF(bodyLeft, top - r * .18f, cx + r * .66f, bottom), r * .38f, r * .38f, paint);
        }

        private void revive(Canvas canvas, float cx, float cy, float r) {
            float halfWidth = r * .84f;
            float height = r * .98f;
            float topY = cy - height * .55f;
            float waistY = cy - height * .16f;
            float bottomY = cy + height * .92f;
            Path crystal = new Path();
            crystal.moveTo(cx - halfWidth * .52f, topY);
            crystal.lineTo(cx + halfWidth * .52f, topY);
            crystal.lineTo(cx + halfWidth, waistY);
            crystal.lineTo(cx, bottomY);
            crystal.lineTo(cx - halfWidth, waistY);
            crystal.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawPath(crystal, paint);
            paint.setColor(0x66FFFFFF);
            Path facet = new Path();
            facet.moveTo(cx - halfWidth * .52f, topY);
            facet.lineTo(cx + halfWidth * .52f, topY);
            facet.lineTo(cx + halfWidth * .26f, waistY);
            facet.lineTo(cx - halfWidth * .26f, waistY);
            facet.close();
            canvas.drawPath(facet, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, r * .06f));
            paint.setColor(0x3B000000);
            canvas.drawLine(cx - halfWidth, waistY, cx + halfWidth, waistY, paint);
            canvas.drawLine(cx - halfWidth * .26f, waistY, cx, bottomY, paint);
            canvas.drawLine(cx + halfWidth * .26f, waistY, cx, bottomY, paint);
            canvas.drawLine(cx - halfWidth * .26f, waistY, cx - halfWidth * .52f, topY, paint);
            canvas.drawLine(cx + halfWidth * .26f, waistY, cx + halfWidth * .52f, topY, paint);
            paint.setColor(0x55000000);
            canvas.drawPath(crystal, paint);
        }

        @Override
        public void setAlpha(int alpha) {}
        @Override
        public void setColorFilter(ColorFilter colorFilter) {}
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
