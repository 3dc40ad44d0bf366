package app.ixtarex;

import java.io.IOException;

final class BulkTransferStatus {
    final boolean ready;
    final long serial;
    final String owner;
    final int phase;
    final int total, scanned, eligible, protectedCount, unknown;
    final int done, skipped, failed, shiny;

    private BulkTransferStatus(String[] f) throws IOException {
        ready = CaptureProtocol.number(f[2], 0, 1) == 1;
        serial = CaptureProtocol.number(f[3], 0, Long.MAX_VALUE);
        owner = f[4];
        if (!owner.equals("-") && (!owner.matches("[0-9a-f]{2,256}") || (owner.length() & 1) != 0)) {
            throw new IOException("Invalid bulk owner");
        }
        phase = (int) CaptureProtocol.number(f[5], 0, 8);
        int[] counts = new int[9];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = (int) CaptureProtocol.number(f[6 + i], 0, 20000);
        }
        total = counts[0];
        scanned = counts[1];
        eligible = counts[2];
        protectedCount = counts[3];
        unknown = counts[4];
        done = counts[5];
        skipped = counts[6];
        failed = counts[7];
        shiny = counts[8];
        if (scanned > total || protectedCount + eligible + unknown > scanned
                || shiny > eligible || done + skipped > eligible || failed > eligible) {
            throw new IOException("Invalid bulk counters");
        }
    }

    static BulkTransferStatus parse(String[] f) throws IOException {
        if (f.length != 15) throw new IOException("Invalid bulk status");
        return new BulkTransferStatus(f);
    }

    boolean terminal() {
        return phase >= 4;
    }
}
