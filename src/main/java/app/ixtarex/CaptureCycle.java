package app.ixtarex;

import java.util.Random;

final class CaptureCycle {
    private final Random random;
    private CaptureConfig config;
    private boolean running;
    private boolean inFlight;
    private long ticket;
    private long generation;
    private long inFlightGeneration;
    private long due;

    CaptureCycle(Random random) { this.random = random; }

    void start(CaptureConfig next, long now) {
        config = next;
        running = true;
        generation++;
        due = now;
    }

    void stop() {
        running = false;
        generation++;
    }

    void configure(CaptureConfig next) { config = next; }
    CaptureConfig.Mode mode() { return config == null ? CaptureConfig.Mode.EXTREME : config.mode; }
    boolean running() { return running; }

    long begin(long now, boolean appReady, long holdUntilMs) {
        if (!running || inFlight || !appReady || holdUntilMs > 0 || now < due) return 0;
        inFlight = true;
        inFlightGeneration = generation;
        due = now + config.nextDelayMs(random);
        return ++ticket;
    }

    boolean complete(long id, long now) {
        if (!inFlight || id != ticket) return false;
        inFlight = false;
        if (!running || inFlightGeneration != generation) {
            return false;
        }
        return true;
    }

    long remaining(long now) { return Math.max(0, due - now); }
}
