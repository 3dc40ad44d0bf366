/*
 * Pure checks that gate sound playback: a format check for numeric ids, a bounded record of
 * already-played events, and the combined enable, volume and ringer rule.
 */
package app.ixtarex;

import java.util.Iterator;
import java.util.Set;

final class PokemonSoundPolicy {
    /**
     * Accepts an unsigned 64-bit decimal with no leading zero. At 20 digits, string order equals
     * numeric order, so "18446744073709551616" fails.
     */
    static boolean validId(String value) {
        return value != null && value.matches("[1-9][0-9]{0,19}")
                && (value.length() < 20 || value.compareTo("18446744073709551615") <= 0);
    }

    static boolean remember(Set<String> seen, String owner, String id, int event) {
        // The owner must be lowercase hex of even length, which is 1 to 128 whole bytes.
        if (owner == null || !owner.matches("[0-9a-f]{2,256}")
                || (owner.length() & 1) != 0 || !validId(id)) return false;
        String key = event + ":" + owner + ":" + id;
        if (!seen.add(key)) return false;
        // Caps the set at 512 by dropping its first-iterated entry, which is the earliest
        // insertion when the set is a LinkedHashSet.
        while (seen.size() > 512) {
            Iterator<String> oldest = seen.iterator();
            oldest.next();
            oldest.remove();
        }
        return true;
    }

    static boolean eligible(boolean enabled, boolean owner, boolean visible,
                            boolean streamMuted, int streamVolume,
                            boolean respectsRinger,
                            boolean normalRinger, boolean silenced) {
        // Ringer mode and do-not-disturb only matter when respectsRinger is true.
        return enabled && owner && visible && !streamMuted && streamVolume > 0
                && (!respectsRinger || (normalRinger && !silenced));
    }
}
