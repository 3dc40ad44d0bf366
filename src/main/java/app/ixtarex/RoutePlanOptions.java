/*
 * Checks a travel mode from 0 to 2 and a lap count from 0 to MAX_LAPS, where 0 laps means
 * continuous and mode 0 always becomes exactly one lap. input turns a three-way repetition choice
 * plus typed text into those values.
 */
package app.ixtarex;

final class RoutePlanOptions {
    static final int MAX_LAPS = 1_000_000;
    final int mode;
    final int laps;

    RoutePlanOptions(int routeMode, int repetitions) {
        if (routeMode < 0 || routeMode > 2
                || repetitions < 0 || repetitions > MAX_LAPS) {
            throw new IllegalArgumentException("Recorrido inválido");
        }
        mode = routeMode;
        // Mode 0 ignores the requested repetitions, so (0, 5) stores 1 lap.
        laps = routeMode == 0 ? 1 : repetitions;
    }

    /** Parses an input without touching Android widgets; 0 laps means continuous. */
    static RoutePlanOptions input(int routeMode, int repetitionOption, String lapsText) {
        if (routeMode == 0) return new RoutePlanOptions(routeMode, 1);
        // Option 0 is one lap and option 2 is continuous; only option 1 reads the text.
        if (repetitionOption == 0) return new RoutePlanOptions(routeMode, 1);
        if (repetitionOption == 2) return new RoutePlanOptions(routeMode, 0);
        if (repetitionOption != 1) {
            throw new IllegalArgumentException("Recorrido inválido");
        }
        int parsed;
        try {
            // A null or non-numeric text throws a RuntimeException that is rethrown as the same
            // IllegalArgumentException callers catch.
            parsed = Integer.parseInt(lapsText.trim());
        } catch (RuntimeException ignored) {
            throw new IllegalArgumentException("Número de vueltas inválido");
        }
        if (parsed < 1) throw new IllegalArgumentException("Número de vueltas inválido");
        // Values above MAX_LAPS are rejected by the constructor, so "2000000" throws.
        return new RoutePlanOptions(routeMode, parsed);
    }
}
