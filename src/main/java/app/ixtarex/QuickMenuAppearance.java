/*
 * Accent colour and round badge for each quick-menu id (QuickMenuSettings.IDS, plus "run" and
 * "gymroute"). Colours follow the families used elsewhere in the overlay: blue for map and
 * information, orange for raids and hotspots, violet for Max, gyms and Rocket, amber for items and
 * companions, mint for everything else. The badge is the idle look QuickControls paints: the
 * PanelIcon glyph in the accent colour on a navy circle with an accent outline.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

final class QuickMenuAppearance {
    static int accent(String id) {
        switch (id) {
            case "speed": case "map": case "coords": case "feed": case "accounts":
            case "activity": case "minifeed": case "help": return 0xFF88C8FF;
            case "routes": return 0xFF9BCDFF;
            case "raids": case "raidfeed": case "raidroute": case "hotspots": return 0xFFFFB570;
            case "max": case "maxroute": case "gyms": case "gymroute": return 0xFFB7A8FF;
            case "rocketroute": return 0xFFC7B0FF;
            case "settings": case "tweaks": return 0xFFC5A5FF;
            case "capture": return 0xFFFFB8CF;
            case "transfer": return 0xFFFFA6C7;
            case "cooldown": case "notices": case "gifts": return 0xFFFFB67A;
            case "nests": case "incubate": case "buddy": return 0xFFFFC46B;
            case "shiny": return 0xFFFFE08A;
            default: return 0xFF5FE0B7;
        }
    }

    /** Live state for entries whose status is not a stored switch: the shiny search running. */
    static boolean active(Context context, String id) {
        return "shiny".equals(id) && ShinySearch.active() && !ShinySearch.paused();
    }

    static View badge(Context context, String id) {
        float density = context.getResources().getDisplayMetrics().density;
        int accent = accent(id);
        ImageView badge = new ImageView(context);
        badge.setImageDrawable(new PanelIcon(QuickMenuSettings.icon(id),
                Math.round(22 * density), accent));
        int padding = Math.round(10 * density);
        badge.setPadding(padding, padding, padding, padding);
        GradientDrawable circle = new GradientDrawable();
        circle.setColor(0xFF0D1B2A);
        circle.setCornerRadius(21 * density);
        circle.setStroke(Math.round(density), accent);
        badge.setBackground(circle);
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return badge;
    }
}
