package app.ixtarex;

final class RocketRoutePolicy {
    static final int MAX = 30;
    static boolean grunt(String dialogue) {
        return dialogue != null && (dialogue.matches(
                "Character(Bug|Darkness|Dark|Dragon|Fairy|Fighting|Fire|Flying|Grass" +
                        "|Ground|Ice|Metal|Normal|Poison|Psychic|Rock|Water|Ghost|Electric)?Grunt(Male|Female)")
                || dialogue.matches("CharacterGruntb(Male|Female)"));
    }
    static int character(String dialogue) {
        if (grunt(dialogue)) return 1;
        if ("CharacterExecutiveArlo".equals(dialogue)) return 2;
        if ("CharacterExecutiveCliff".equals(dialogue)) return 4;
        if ("CharacterExecutiveSierra".equals(dialogue)) return 8;
        if ("CharacterGiovanni".equals(dialogue)) return 16;
        return 0;
    }
    static boolean selected(String dialogue, int mask) {
        return (character(dialogue) & mask) != 0;
    }
    static int radar(String dialogue) {
        int character = character(dialogue);
        if (character == 16) return 2;
        return (character & 14) != 0 ? 1 : 0;
    }
    static boolean eligible(int kind, int flags, String dialogue, String token,
                            long expiresMs, long nowMs) {
        return eligible(kind, flags, dialogue, token, expiresMs, nowMs, 1);
    }
    static boolean eligible(int kind, int flags, String dialogue, String token,
                            long expiresMs, long nowMs, int mask) {
        return (kind == 0 && (flags & 64) != 0 && (flags & 2) == 0
                && selected(dialogue, mask)
                && token != null && token.matches("[0-9a-f]{2,256}")
                && (token.length() & 1) == 0 && (expiresMs == 0 || expiresMs > nowMs));
    }
    static boolean radarHint(int kind, int flags, String dialogue) {
        return kind == 3 && (radar(dialogue) == 1
                || ("-".equals(dialogue) && (flags & 32) != 0));
    }
    static boolean advance(int kind, int flags) {
        return (kind == 8 && (flags & 7) == 7)
                || ((kind == 9 || kind == 17 || kind == 18 || kind == 21)
                && (flags & 1) != 0);
    }
    static boolean awaitingMap(int kind, int flags) {
        return kind == 6 && (flags & 7) == 6;
    }
    static boolean shouldPause(boolean stopAccessibleAndIdle, boolean ballPending,
                               boolean safeToSwap, boolean reconciled) {
        return !stopAccessibleAndIdle || !ballPending || !safeToSwap || !reconciled;
    }
}
