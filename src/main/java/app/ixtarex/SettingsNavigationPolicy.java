/*
 * Static rules for where back navigation leads and how many columns the settings grid uses.
 */
package app.ixtarex;

/** Back navigation targets and settings grid column count. */
final class SettingsNavigationPolicy {
    static final int HOME = 0, FEED = 1, GAME_MAP = 2;

    /**
     * Key code 4 leads to the game map at depth 0 and home when deeper. Key code 2 leads to the
     * feed. Any other code leads home.
     */
    static int back(int keyCode, int categoryDepth) {
        if (keyCode == 4) return categoryDepth == 0 ? GAME_MAP : HOME;
        return keyCode == 2 ? FEED : HOME;
    }

    /**
     * Two columns only when the width is at least 540 dp and the font scale is below 1.40.
     */
    static int columns(float screenWidthDp, float fontScale) {
        return screenWidthDp >= 540f && fontScale < 1.40f ? 2 : 1;
    }
}
