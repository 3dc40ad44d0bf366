package app.ixtarex;

import java.io.IOException;

final class ForceTransferStatus {
    final long offer;
    final int selected;
    final int shiny;
    final int kept;
    final boolean running;
    final long serial;
    final int done;
    final int failed;

    private ForceTransferStatus(long[] v) {
        offer = v[0];
        selected = (int)v[1];
        shiny = (int)v[2];
        kept = (int)v[3];
        running = v[4] != 0L;
        serial = v[5];
        done = (int)v[6];
        failed = (int)v[7];
    }

    static ForceTransferStatus parse(String text) throws IOException {
        String[] parts = text.split(",", -1);
        if (parts.length != 8) throw new IOException("Invalid force transfer status");
        long[] values = new long[8];
        long[] limits = {Long.MAX_VALUE, 500, 500, 500, 1, Long.MAX_VALUE, 500, 500};
        for (int i = 0; i < values.length; i++) {
            values[i] = CaptureProtocol.number(parts[i], 0, limits[i]);
        }
        return new ForceTransferStatus(values);
    }

    int transferable() {
        return Math.max(0, selected - kept);
    }
}
