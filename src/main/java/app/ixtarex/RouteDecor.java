/*
 * Builds the styled views and drawables for a route screen. These are a rounded header row, a
 * two-layer progress drawable and a rounded pill background. Every size goes through dp so it
 * scales with screen density. Colors come from the caller, apart from the two shared ink constants
 * used for heading and icon text.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RouteDecor {
  static final int INK = 0xffedf5fc;
  static final int DARK_INK = 0xff0d1b2a;

  /**
   * Converts density-independent pixels to whole pixels, rounding to the nearest one; for example,
   * 20 dp at density 2.75 gives 55 px.
   */
  private static int dp(Context c, float value) {
    return Math.round(value * c.getResources().getDisplayMetrics().density);
  }

  /**
   * Children are laid out left to right in the order they are added: accent bar, icon badge,
   * heading, then tag. green colors the bar, the badge and the tag, and base fills the rounded
   * panel. icon is handed to PanelIcon, which draws it at 24 dp in DARK_INK.
   */
  static LinearLayout header(Context c, String title, int green, int base, int icon) {
    LinearLayout row = new LinearLayout(c);
    row.setGravity(Gravity.CENTER_VERTICAL);
    GradientDrawable panel = new GradientDrawable();
    panel.setColor(base);
    panel.setCornerRadius(dp(c, 20f));
    row.setBackground(panel);
    row.setPadding(dp(c, 8f), dp(c, 10f), dp(c, 14f), dp(c, 10f));

    View accent = new View(c);
    GradientDrawable line = new GradientDrawable();
    line.setColor(green);
    line.setCornerRadius(dp(c, 3f));
    accent.setBackground(line);
    LinearLayout.LayoutParams accentP = new LinearLayout.LayoutParams(
        dp(c, 5f), dp(c, 42f));
    accentP.setMargins(0, 0, dp(c, 10f), 0);
    row.addView(accent, accentP);

    FrameLayout badge = new FrameLayout(c);
    GradientDrawable round = new GradientDrawable();
    round.setShape(GradientDrawable.OVAL);
    round.setColor(green);
    badge.setBackground(round);
    ImageView img = new ImageView(c);
    img.setImageDrawable(new PanelIcon(icon, dp(c, 24f), DARK_INK));
    // The image fills the 48 dp circle through match-parent (-1) params, and CENTER scaling keeps
    // the 24 dp icon unscaled in the middle.
    img.setScaleType(ImageView.ScaleType.CENTER);
    badge.addView(img, new FrameLayout.LayoutParams(-1, -1));
    LinearLayout.LayoutParams badgeP = new LinearLayout.LayoutParams(
        dp(c, 48f), dp(c, 48f));
    badgeP.setMargins(0, 0, dp(c, 12f), 0);
    row.addView(badge, badgeP);

    TextView heading = new TextView(c);
    heading.setText(UiStrings.t(title));
    heading.setTextColor(INK);
    heading.setTextSize(21f);
    heading.setTypeface(null, Typeface.BOLD);
    // A width of 0 with weight 1 gives the heading all the space left after the fixed-size
    // children, which pushes the PRO tag to the right edge. -2 is wrap-content height.
    row.addView(
        heading, new LinearLayout.LayoutParams(0, -2, 1f));

    TextView pro = new TextView(c);
    pro.setText("PRO");
    pro.setTextColor(DARK_INK);
    pro.setTextSize(12f);
    pro.setTypeface(null, Typeface.BOLD);
    GradientDrawable tag = new GradientDrawable();
    tag.setColor(green);
    tag.setCornerRadius(dp(c, 13f));
    pro.setBackground(tag);
    pro.setPadding(dp(c, 12f), dp(c, 5f), dp(c, 12f), dp(c, 5f));
    row.addView(pro);
    return row;
  }

  /**
   * Layer 0 is the track and layer 1 is the fill, clipped horizontally from the left. The shared
   * radius makes the fill's rounded ends match the track.
   */
  static Drawable progress(Context c, int green) {
    float radius = dp(c, 9f);
    GradientDrawable track = new GradientDrawable();
    track.setColor(0xff2a3a4a);
    track.setCornerRadius(radius);
    GradientDrawable fill = new GradientDrawable();
    fill.setColor(green);
    fill.setCornerRadius(radius);
    LayerDrawable layers = new LayerDrawable(new Drawable[] {
      track, new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL)
    });
    // These ids let a ProgressBar find the two layers and set the fill's clip level from its
    // progress.
    layers.setId(0, android.R.id.background);
    layers.setId(1, android.R.id.progress);
    return layers;
  }

  static Drawable pill(Context c, int color) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(c, 16f));
    return drawable;
  }
}
