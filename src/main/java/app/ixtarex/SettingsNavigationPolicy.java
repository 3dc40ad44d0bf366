/*
 * Static rules for where back navigation leads and how many columns the settings grid uses.
 */
package app.ixtarex;

/** Back navigation targets and settings grid column count. */
final class SettingsNavigationPolicy {
    static final int HOME = 0, FEED = 1, GAME_MAP = 2;

    /**
     * From page 4 (settings), back leads to the game map from section 0 and home from any other
     * section. From page 2 (feed filters) it leads to the feed. Any other page leads home.
     */
    static int back(int page, int settingsSection) {
        if (page == 4) return settingsSection == 0 ? GAME_MAP : HOME;
        return page == 2 ? FEED : HOME;
    }

    /**
     * Two columns only when the width is at least 540 dp and the font scale is below 1.40.
     */
    static int columns(float screenWidthDp, float fontScale) {
        return screenWidthDp >= 540f && fontScale < 1.40f ? 2 : 1;
    }
}
