/*
 * Reads the encounter-card preferences with defaults and clamping, packs them into a
 * space-separated string, and builds a sample HTML line for the panel's preview.
 */
package app.ixtarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

final class EncounterStatsSettings {
    static int fields(Context context) {
        // Everything except the panel bit is on by default; the panel bit follows the capture assist IV flag.
        int legacy = (CaptureAssist.on(context, CaptureAssist.IV) ? 1 : 0) | 0x7e;
        // The mask keeps the seven defined bits; when the flag is off, the default is 0x7e, every
        // bit except visibility.
        return FeedStore.prefs(context) .getInt("encstats_fields", legacy) &
            0x7f;
    }

    static int style(Context context) {
        SharedPreferences prefs = FeedStore.prefs(context);
        // Falls back to the older boolean, where true gives 1; stored values are clamped, so 5
        // becomes 2.
        return Math.max(0, Math.min(2, prefs.getInt("encstats_style",
            prefs.getBoolean("assist_iv_compact", false) ? 1 : 0)));
    }

    static int size(Context context) {
        return Math.max(0, Math.min(2, FeedStore.prefs(context) .getInt("encstats_size", 1)));
    }

    static int color(Context context, boolean perfect) {
        return FeedStore.prefs(context) .getInt(perfect ? "encstats_perfect" : "encstats_high",
            perfect ? 0xFFD46B : 0x80B8FF) & 0xFFFFFF;
    }

    static String wire(Context context) {
        // Order is fields, style, size, high colour and perfect colour, the colours in decimal;
        // e.g. defaults with the card shown start "127 0 1 ".
        return fields(context) + " " + style(context) + " " + size(context) + " " +
            color(context, false) + " " + color(context, true);
    }

    static String preview(Context context) {
        int fields = fields(context);
        int style = style(context);
        if ((fields & 1) == 0) {
            return UiStrings.t("Ficha oculta");
        }
        ArrayList<String> summary = new ArrayList<>();
        if ((fields & 2) != 0) {
            String iv = (style == 2 ? "" : "IV ") + "98%";
            if ((fields & 0x20) != 0) {
                iv = "<font color='#" + String.format(Locale.US, "%06X",
                    color(context, false)) + "'>" + iv + "</font>";
            }
            summary.add(iv);
        }
        if ((fields & 8) != 0) summary.add(UiStrings.t("Nv") + " 25");
        if ((fields & 0x10) != 0) summary.add(UiStrings.t("PC") + " 2084");
        if ((fields & 0x40) != 0) summary.add("XL");
        String line = TextUtils.join(" · ", summary);
        // Style 0 puts the attack, defence and HP values on their own row via a line break, style
        // 1 appends "15/14/15" inline, and style 2 omits them.
        if ((fields & 4) != 0 && style != 2) {
            String values = style == 0
                ? UiStrings.t("ATQ") + " 15 · " + UiStrings.t("DEF") +
                    " 14 · " + UiStrings.t("PS") + " 15"
                : "15/14/15";
            line += (line.isEmpty() ? "" : style == 0 ? "<br>" : " · ") + values;
        }
        return line.isEmpty() ? UiStrings.t("Selecciona al menos un dato") : line;
    }
}
