/*
 * Touch is blocked when an expanded overlay or a dialog disallows it.
 */
package app.ixtarex;

final class RouteTouchPolicy {
    static boolean blocks(boolean expanded, boolean overlayAllows, boolean dialog, boolean dialogAllows) {
        return expanded && !overlayAllows || dialog && !dialogAllows;
    }
}
