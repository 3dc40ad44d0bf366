/*
 * Parses a "timestamp,hundredths" body into a heading in degrees and tells whether it is recent
 * enough to use.
 */
package app.ixtarex;

import java.io.IOException;

/** Heading de la cámara del mapa; el texto "-" indica que no hay heading. */
final class MapCameraHeading {
  final long at;
  final double degrees;

  private MapCameraHeading(long timestamp, double heading) { at = timestamp; degrees = heading; }

  static MapCameraHeading parse(String body) throws IOException {
    if ("-".equals(body)) return null;
    String[] p = body.split(",", -1);
    if (p.length != 2) throw new IOException("Invalid map camera");
    return new MapCameraHeading(CaptureProtocol.number(p[0], 1, Long.MAX_VALUE),
        CaptureProtocol.number(p[1], 0, 35999) / 100.0);
  }

  /**
   * At 5000, a now of 5749 is fresh, while 5750 and 4999 are not.
   */
  boolean fresh(long now) { return now >= at && now - at < 750; }
}
