/*
 * Shows the language picker on a dark scrolling screen with a back button that finishes the
 * activity. When a language is chosen the panel's callback recreates the activity, so the whole
 * screen is built again and every label is looked up again through UiStrings.t.
 */
package app.ixtarex;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class LanguageActivity extends Activity {
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(0xff0a1421);
        getWindow().setNavigationBarColor(0xff0a1421);
        // 16 dp in pixels, used for all four sides.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(0xff0a1421);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding); scroll.addView(root);
        Button back = new Button(this); back.setText(UiStrings.t("Volver"));
        back.setAllCaps(false); back.setTextColor(0xff5fe0b7);
        // Clearing the theme tint keeps it from recoloring the custom rounded background below.
        back.setBackgroundTintList(null); GradientDrawable fill = new GradientDrawable();
        fill.setColor(0xff142436); fill.setCornerRadius(12 * getResources().getDisplayMetrics().density);
        fill.setStroke(Math.round(getResources().getDisplayMetrics().density), 0xff3f6a72);
        back.setBackground(fill); back.setOnClickListener(view -> finish());
        // -2 is WRAP_CONTENT width; the height is fixed at 42 dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2,
                Math.round(42 * getResources().getDisplayMetrics().density));
        params.bottomMargin = Math.round(12 * getResources().getDisplayMetrics().density);
        root.addView(back, params);
        // recreate is the callback, so a choice rebuilds this screen in the new language.
        root.addView(new LanguagePanel(this, this::recreate)); setContentView(scroll);
    }
}
