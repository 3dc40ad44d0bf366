/*
 * Lays two invisible touch targets over the screen at the rectangles the receiver last
 * acknowledged: the first pauses or resumes the search and the second stops it. update builds the
 * window once and afterwards only refreshes labels and enabled state. It rebuilds whenever the
 * screen size or full-screen mode changes, and close removes the window.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

final class ShinyTouchOverlay {
  private static FrameLayout root;
  private static WindowManager windows;
  private static int width, height;
  private static boolean full;

  static void close() {
    if (root != null) {
      // Removal errors are ignored, and root is cleared either way so the next update builds a
      // fresh window.
      try { windows.removeViewImmediate(root); } catch (RuntimeException ignored) {}
      root = null;
    }
  }

  static void update(Context context) {
    WindowManager next = context.getSystemService(WindowManager.class);
    Point real = new Point();
    next.getDefaultDisplay().getRealSize(real);
    boolean nextFull = ShinyScreen.fullScreen();
    // Bounds are read only while building, so new rectangles apply only after a size or mode
    // change rebuilds the window.
    if (root != null &&
        (width != real.x || height != real.y || full != nextFull)) close();
    if (root == null) {
      windows = next;
      width = real.x;
      height = real.y;
      full = nextFull;
      root = new FrameLayout(context);
      root.setClickable(true);
      root.setBackgroundColor(Color.TRANSPARENT);
      float[] bounds = ShinyScreen.hitBounds();
      // Window height when not full screen: the lower bottom edge of the two rectangles plus 1.5%
      // of the height, e.g. (0.02 + 0.05 + 0.015) × 2400 = 204 pixels.
      int barrier = (int) ((Math.max(
          bounds[1] + bounds[3], bounds[5] + bounds[7]) + 0.015f) * height);
      for (int index = 0; index < 2; index++) {
        final boolean stop = index == 1;
        Button hit = new Button(context);
        hit.setBackgroundColor(Color.TRANSPARENT);
        hit.setText("");
        hit.setStateListAnimator(null);
        FrameLayout.LayoutParams box =
            new FrameLayout.LayoutParams(
                Math.round(bounds[index * 4 + 2] * width),
                Math.round(bounds[index * 4 + 3] * height));
        box.leftMargin = Math.round(bounds[index * 4] * width);
        box.topMargin = Math.round(bounds[index * 4 + 1] * height);
        root.addView(hit, box);
        hit.setOnClickListener(ignored -> {
          if (stop) ShinySearch.stop();
          else if (ShinySearch.paused()) {
            String error = ShinySearch.resume();
            if (error != null)
              Toast.makeText(context, error, Toast.LENGTH_LONG).show();
          } else ShinySearch.pause("Pausado por ti");
        });
      }
      WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
          width, nextFull ? height : barrier,
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
              WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
              WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
              WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
          PixelFormat.TRANSLUCENT);
      parameters.gravity = Gravity.TOP | Gravity.LEFT;
      parameters.setTitle("Ixtarex · controles Hunter");
      windows.addView(root, parameters);
    }
    // Child 0 is pause and child 1 is stop, in the order they were added. Pause is disabled while
    // the search is stopping or uncertain.
    root.getChildAt(0).setContentDescription(
        UiStrings.t(ShinySearch.paused() ? "Reanudar" : "Pausar"));
    root.getChildAt(0).setEnabled(
        !ShinySearch.stopping() && !ShinySearch.uncertain());
    root.getChildAt(1).setContentDescription(UiStrings.t("Detener"));
  }
}
