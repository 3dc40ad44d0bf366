package app.ixtarex;

public final class CaptureSessionTask implements Runnable {
    public final CaptureBridge owner;
    public final String listener;
    public final int command;
    public final long sequence;

    public CaptureSessionTask(CaptureBridge owner, String listener,
            int command, long sequence) {
        this.owner = owner;
        this.listener = listener;
        this.command = command;
        this.sequence = sequence;
    }

    @Override public void run() {
        owner._lambda$session$2$app_ixtarex_CaptureBridge(listener, command, sequence);
    }
}
