/*
 * The constructor throws unless speed is finite and is either 0 or between 0.5 and 120, and unless
 * both flags lie between -1 and 1. INHERIT uses 0 and -1.
 */
package app.ixtarex;

/** Immutable route settings. */
final class RouteProfile {
    static final RouteProfile INHERIT = new RouteProfile(0, -1, -1);

    final double speed; // 0, or from 0.5 to 120
    final int capture;  // -1 to 1
    final int spin;     // -1 to 1

    RouteProfile(double speed, int capture, int spin) {
        if (!Double.isFinite(speed)
                || (speed != 0 && (speed < 0.5 || speed > 120))
                || capture < -1 || capture > 1 || spin < -1 || spin > 1)
            throw new IllegalArgumentException("Perfil de ruta inválido");
        this.speed = speed; this.capture = capture; this.spin = spin;
    }
}
