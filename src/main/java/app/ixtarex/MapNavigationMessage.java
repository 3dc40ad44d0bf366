package app.ixtarex;

import java.io.IOException;

final class MapNavigationMessage {
    final long serial;
    final int kind;
    final long at;
    final double latitude;
    final double longitude;
    final String ownerHex;

    private MapNavigationMessage(long serial, int kind, long at,
                                 double latitude, double longitude, String ownerHex) {
        this.serial = serial;
        this.kind = kind;
        this.at = at;
        this.latitude = latitude;
        this.longitude = longitude;
        this.ownerHex = ownerHex;
    }

    static MapNavigationMessage parse(String fields) throws IOException {
        if (fields.equals("-")) return null;
        String[] parts = fields.split(",", -1);
        if (parts.length != 6) throw new IOException("Invalid map navigation");
        long serial = CaptureProtocol.number(parts[0], 1, Long.MAX_VALUE);
        long kind = CaptureProtocol.number(parts[1], 1, 2);
        long at = CaptureProtocol.number(parts[2], 1, Long.MAX_VALUE);
        double latitude = CaptureProtocol.number(parts[3], -900_000_000L,
                900_000_000L) / 10_000_000d;
        double longitude = CaptureProtocol.number(parts[4], -1_800_000_000L,
                1_800_000_000L) / 10_000_000d;
        if (!parts[5].matches("(?:[0-9a-f]{2}){1,128}")) throw new IOException("Invalid map owner");
        return new MapNavigationMessage(serial, (int) kind, at, latitude, longitude, parts[5]);
    }

    boolean fresh(long now) {
        return now >= at && now - at <= 1_500L;
    }
}
