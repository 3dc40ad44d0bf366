/*
 * Pure static checks for route decisions: whether a target qualifies, how long to wait before a
 * retry, and which screen-and-bit states count as finished, retry-confirmed or requiring a pause.
 */
package app.ixtarex;

final class MaxRoutePolicy {
    static final int MAX = 30;
    /**
     * energy must be lowercase hex of even length from 2 to 40. The encounter time must not be in
     * the future, and the player time must still be ahead of now.
     */
    static boolean eligible(int kind, int flags, int remaining, String energy,
                            long encounter, long player, long now) {
        return kind == 2 && (flags & 0x200) != 0
                && (flags & 2) == 0 && remaining > 0
                && energy != null && energy.matches("[0-9a-f]{2,40}")
                && (energy.length() & 1) == 0
                && encounter > 0 && encounter <= now && player > now;
    }
    /**
     * attempt is clamped to 0..9, so the delay grows by 3 s per attempt: attempt 0 waits 3000 ms,
     * and attempt 9 or more waits 30000 ms.
     */
    static long retryDelayMs(int attempt) {
        return (long) (Math.min(9, Math.max(0, attempt)) + 1) * 3000L;
    }
    static boolean advance(int screen, int bits) {
        boolean finished = screen == 8 && (bits & 7) == 7;
        boolean lost = screen == 9 && (bits & 1) != 0 && (bits & 14) == 0;
        return finished || lost;
    }
    static boolean battleRetryConfirmed(int screen, int bits) {
        return screen == 23 && (bits & 33) == 33 && (bits & 6) == 0;
    }
    static boolean lobbyRetryConfirmed(int screen, int bits) {
        return screen == 20 && (bits & 81) == 81 && (bits & 38) == 0;
    }
    /**
     * Pausing is needed if any one of the four conditions is false.
     */
    static boolean shouldPause(boolean battery, boolean active, boolean display, boolean owned) {
        return !battery || !active || !display || !owned;
    }
}
