package app.ixtarex;

import java.util.Random;

final class CaptureConfig {
    enum Mode { EXTREME, SIMPLE }
    final Mode mode;
    final int extremeMs, simpleMs;
    final boolean extremeVariable, simpleVariable;

    CaptureConfig(Mode mode, int extremeMs, int simpleMs, boolean extremeVariable, boolean simpleVariable) {
        this.mode = mode == null ? Mode.EXTREME : mode;
        this.extremeMs = Math.max(500, Math.min(5000, extremeMs));
        this.simpleMs = Math.max(5000, Math.min(15000, simpleMs));
        this.extremeVariable = extremeVariable;
        this.simpleVariable = simpleVariable;
    }

    static CaptureConfig defaults() {
        return new CaptureConfig(Mode.EXTREME, 1000, 10000, false, false);
    }

    boolean variable() { return mode == Mode.EXTREME ? extremeVariable : simpleVariable; }
    int fixedMs() { return mode == Mode.EXTREME ? extremeMs : simpleMs; }

    int nextDelayMs(Random random) {
        if (!variable()) return fixedMs();
        int min = mode == Mode.EXTREME ? 500 : 5000;
        int max = mode == Mode.EXTREME ? 2000 : 15000;
        int slots = ((max - min) / 100) + 1;
        return min + random.nextInt(slots) * 100;
    }
}
