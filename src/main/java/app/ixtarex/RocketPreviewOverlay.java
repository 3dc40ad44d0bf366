package app.ixtarex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RocketPreviewOverlay {
    private final Context context;
    private final WindowManager windowManager;
    private LinearLayout card;
    private String shown = "";

    RocketPreviewOverlay(Context context) {
        this.context = context;
        windowManager = context.getSystemService(WindowManager.class);
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    void update(RocketPreview preview, boolean accessible) {
        if (!accessible || preview == null || !Settings.canDrawOverlays(context) ||
                (RocketSettings.flags(context) & RocketSettings.CARD) == 0 &&
                !RocketRoute.informationCard()) {
            clear();
            return;
        }
        if (card != null && shown.equals(preview.wire)) return;
        clear();
        shown = preview.wire;
        card = new LinearLayout(context);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(10), dp(16), dp(10));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xf5211729, 0xf5111e2d});
        background.setCornerRadius(dp(18));
        background.setStroke(dp(1), 0xffac5369);
        card.setBackground(background);

        TextView rocketLabel = text("R", 28, 0xffff567b);
        rocketLabel.setGravity(Gravity.CENTER);
        GradientDrawable rocketBadge = new GradientDrawable();
        rocketBadge.setColor(0xff381c31);
        rocketBadge.setShape(GradientDrawable.OVAL);
        rocketLabel.setBackground(rocketBadge);
        LinearLayout.LayoutParams rocketParams =
                new LinearLayout.LayoutParams(dp(44), dp(44));
        rocketParams.setMargins(0, 0, dp(12), 0);
        card.addView(rocketLabel, rocketParams);

        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(text(preview.name(), 17, 0xffedf5fc));
        if (!preview.type().isEmpty()) labels.addView(text(preview.type(), 14, 0xffe7b4d1));
        if (preview.species > 0)
            labels.addView(text(SpeciesNames.get(context, preview.species) +
                    (preview.pokemonTypes().isEmpty() ? "" : " · " + preview.pokemonTypes()),
                    12, 0xffcbdce8));
        card.addView(labels, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (preview.species > 0 && preview.species <= 1025) {
            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            card.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
            PokemonIcons.load(icon, preview.species);
        }

        int width = Math.min(dp(340), context.getResources().getDisplayMetrics().widthPixels - dp(32));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = dp(8);
        try {
            windowManager.addView(card, params);
        } catch (RuntimeException ignored) {
            card = null;
            shown = "";
        }
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(UiStrings.t(value));
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(2), 0, dp(2));
        return view;
    }

    void clear() {
        if (card != null) {
            try { windowManager.removeView(card); } catch (RuntimeException ignored) { }
        }
        card = null;
        shown = "";
    }
}
