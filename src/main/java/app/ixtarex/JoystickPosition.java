/*
 * Saves an overlay position as fractions of an allowed area, so it can be restored after the
 * screen size changes, with separate preference keys for landscape and portrait. Positions outside
 * the area are clamped to its edges in both directions.
 */
package app.ixtarex;

final class JoystickPosition {
    static boolean valid(float value) { return Float.isFinite(value) && value >= 0 && value <= 1; }
    /**
     * A square size counts as portrait.
     */
    static String key(int width, int height) {
        return width > height ? "gps_joystick_landscape_v1"
                : "gps_joystick_portrait_v1";
    }
    static final class Area {
        final int left, right, top, bottom;
        /**
         * Negative insets and offsets count as 0. Example: 1080x2000, right inset 100, bottom
         * inset 100, top offset 50, bottom offset 200 give right 980, top 50 and bottom 1700.
         */
        Area(int width, int height, int rightInset, int bottomInset,
             int topOffset, int bottomOffset) {
            left = 0;
            right = Math.max(0, width - Math.max(0, rightInset));
            int maxY = Math.max(0, height - Math.max(0, bottomInset));
            top = Math.min(maxY, Math.max(0, topOffset));
            bottom = Math.max(top, maxY - Math.max(0, bottomOffset));
        }
        int clampX(int value) { return Math.max(left, Math.min(right, value)); }
        int clampY(int value) { return Math.max(top, Math.min(bottom, value)); }
        float normalX(int value) {
            // Measured from 0 because left is always 0; with right 980, x 490 gives 0.5.
            return right > left ? (float) clampX(value) / right : 0;
        }
        float normalY(int value) {
            // Measured from top; with top 50 and bottom 1700, y 875 gives (875-50)/1650 = 0.5.
            return bottom > top ? (float) (clampY(value) - top) / (bottom - top) : 0;
        }
        int restoreX(float normal, int fallback) {
            // An out-of-range or NaN stored fraction falls back to the clamped fallback value.
            return valid(normal) ? clampX(Math.round(normal * right)) : clampX(fallback);
        }
        int restoreY(float normal, int fallback) {
            int restored = valid(normal) ? top + Math.round(normal * (bottom - top)) : fallback;
            return clampY(restored);
        }
    }
}
