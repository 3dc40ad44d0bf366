/*
 * Parses a binary country map and tests whether a coordinate lies in a country. After a magic
 * number come the countries (code, first ring, ring count), then rings of six ints (first point,
 * point count, min x, min y, max x, max y), then x,y points in degrees times SCALE. The
 * constructor checks every index, so contains stays within the arrays.
 */
package app.ixtarex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

final class FeedCountryPolicy {
  private static final int MAGIC = 0x50534331;
  private static final int SCALE = 100_000;
  private static final double EPSILON = 1e-5;

  final Map<String, int[]> countries = new LinkedHashMap<>();
  private final int[] rings;
  private final int[] points;

  FeedCountryPolicy(InputStream input) throws IOException {
    DataInputStream in = new DataInputStream(input);
    if (in.readInt() != MAGIC) throw new IOException("Country geometry version");
    int codes = in.readInt();
    if (codes < 1 || codes > 300) throw new IOException("Countries");
    for (int i = 0; i < codes; i++) countries.put(in.readUTF(), new int[] {in.readInt(), in.readInt()});
    int ringValues = in.readInt();
    if (ringValues < 1 || ringValues > 20_000) throw new IOException("Rings");
    rings = new int[ringValues * 6];
    for (int i = 0; i < rings.length; i++) rings[i] = in.readInt();
    int pointValues = in.readInt();
    if (pointValues < 1 || pointValues > 2_000_000) throw new IOException("Points");
    points = new int[pointValues * 2];
    for (int i = 0; i < points.length; i++) points[i] = in.readInt();
    for (int[] bounds : countries.values()) {
      // Each country needs at least one ring ending within the ring table; each ring needs at
      // least three points within the point table.
      if (bounds[0] < 0 || bounds[1] < 1 || bounds[0] + bounds[1] > ringValues)
        throw new IOException("Country bounds");
    }
    for (int i = 0; i < rings.length; i += 6) {
      if (rings[i] < 0 || rings[i + 1] < 3 || rings[i] + rings[i + 1] > pointValues)
        throw new IOException("Ring bounds");
    }
  }

  boolean contains(String iso, double latitude, double longitude) {
    int[] country = countries.get(iso);
    if (country == null || !Double.isFinite(latitude) || !Double.isFinite(longitude)
        || Math.abs(latitude) > 90.0 || Math.abs(longitude) > 180.0) return false;
    // Coordinates are scaled like the stored points: latitude 10.5 becomes y = 1,050,000.
    double x = longitude * SCALE;
    double y = latitude * SCALE;
    boolean inside = false;
    for (int ring = country[0] * 6; ring < (country[0] + country[1]) * 6; ring += 6) {
      if (x < rings[ring + 2] || y < rings[ring + 3]
          || x > rings[ring + 4] || y > rings[ring + 5]) continue;
      int first = rings[ring] * 2;
      int size = rings[ring + 1];
      boolean ringInside = false;
      for (int current = 0, previous = size - 1; current < size; previous = current++) {
        int ax = points[first + current * 2], ay = points[first + current * 2 + 1];
        int bx = points[first + previous * 2], by = points[first + previous * 2 + 1];
        // x and y are doubles, so these products of scaled coordinates cannot overflow int.
        double cross = (x - ax) * (by - ay) - (y - ay) * (bx - ax);
        // A point on an edge, within EPSILON of its line and inside its box, counts as inside at
        // once.
        if (Math.abs(cross) < EPSILON && x >= Math.min(ax, bx) && x <= Math.max(ax, bx)
            && y >= Math.min(ay, by) && y <= Math.max(ay, by)) return true;
        // Ray casting: each edge that crosses the point's horizontal line to its right flips
        // ringInside.
        if ((ay > y) != (by > y) && x < (bx - ax) * (y - ay) / (double) (by - ay) + ax)
          ringInside = !ringInside;
      }
      // Rings also combine by even-odd, so a point inside both an outer ring and a hole ring
      // toggles twice and ends up outside.
      if (ringInside) inside = !inside;
    }
    return inside;
  }

  boolean matches(Collection<String> selected, double latitude, double longitude) {
    if (selected.isEmpty()) return true;
    for (String iso : selected) if (contains(iso, latitude, longitude)) return true;
    return false;
  }
}
