/*
 * Checks the backpack name template for length and allowed characters, and checks that each
 * "{...}" token is a known key, with at most one "salto". saved falls back to DEFAULT when the
 * stored value fails that check. preview renders a valid template as HTML, using sample values for
 * tokens and escaping the literal text between them.
 */
package app.ixtarex;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

/** Validates and previews the backpack name template. */
final class InventoryNameTemplate {
    static final String DEFAULT = "{nombre} · {iv}%";
    static final String[] KEYS = {"nombre", "iv", "iv_super", "nivel", "ataque", "defensa", "ps",
            "salto"};

    static String saved(Context context) {
        String value = FeedStore.prefs(context).getString("inventory_template", DEFAULT);
        // A stored template that is no longer valid is replaced by DEFAULT instead of being
        // returned.
        return valid(value) ? value : DEFAULT;
    }

    /** Accepts only known tokens, within the length limits. */
    static boolean valid(String template) {
        // Limits are 120 UTF-16 units and 480 UTF-8 bytes; blank templates are rejected.
        if (template == null || template.trim().isEmpty() || template.length() > 120
                || template.getBytes(StandardCharsets.UTF_8).length > 480) return false;
        boolean lineBreakSeen = false;
        for (int cursor = 0; cursor < template.length();) {
            int codePoint = template.codePointAt(cursor);
            // Rejects control characters, unpaired surrogate halves (codePointAt returns these on
            // their own), and any '}' outside a token.
            if (Character.isISOControl(codePoint) || codePoint >= 0xD800 && codePoint <= 0xDFFF
                    || codePoint == '}') return false;
            if (codePoint != '{') {
                cursor += Character.charCount(codePoint);
                continue;
            }
            // Every '{' needs a later '}', and the text between must equal a key exactly, so "{iv
            // }" or a nested '{' fails.
            int close = template.indexOf('}', cursor);
            if (close < 0) return false;
            String key = template.substring(cursor + 1, close);
            boolean known = false;
            for (String allowed : KEYS) if (allowed.equals(key)) known = true;
            if (!known) return false;
            // At most one line break token.
            if (key.equals("salto")) {
                if (lineBreakSeen) return false;
                lineBreakSeen = true;
            }
            cursor = close + 1;
        }
        return true;
    }

    /** HTML preview with sample values; empty for an invalid template. */
    static String preview(String template) {
        // Validation guarantees that each '{' has a closing '}' and a known key, so the indexOf
        // and switch below cannot miss.
        if (!valid(template)) return "";
        StringBuilder html = new StringBuilder();
        for (int index = 0; index < template.length();) {
            if (template.charAt(index) == '{') {
                int close = template.indexOf('}', index);
                String key = template.substring(index + 1, close);
                switch (key) {
                    case "nombre": html.append("Gengar"); break;
                    case "iv": html.append("<font color='#2D61A7'><b>98</b></font>"); break;
                    case "iv_super": html.append("<font color='#2D61A7'><b>⁹⁸</b></font>"); break;
                    case "nivel": html.append("25"); break;
                    case "ataque": html.append("15"); break;
                    case "defensa": html.append("14"); break;
                    case "ps": html.append("15"); break;
                    case "salto": html.append("<br>"); break;
                }
                index = close + 1;
            } else {
                int next = template.indexOf('{', index);
                if (next < 0) next = template.length();
                // Literal text has '<' and '>' replaced by angle quotes and is then HTML-encoded.
                // The default template gives "Gengar · <font…><b>98</b></font>%".
                html.append(TextUtils.htmlEncode(template.substring(index, next)
                        .replace('<', '‹').replace('>', '›')));
                index = next;
            }
        }
        return html.toString();
    }
}
