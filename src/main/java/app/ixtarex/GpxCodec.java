/*
 * Reads GPX bytes into RoutePath values and writes one RoutePath back out as GPX. read buffers the
 * whole stream up to MAX_BYTES, then walks it with a pull parser that refuses DTDs and uses
 * element depth to collect trk/trkseg/trkpt and rte/rtept points. Each kept segment of at least
 * two points becomes one route. write emits a single trk with one trkseg and, for fromNests
 * routes, the same creator attribute and metadata link that read looks for, so the flag survives
 * an export and re-import.
 */
package app.ixtarex;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/** Bounded GPX reader and writer for route files. */
final class GpxCodec {
    /**
     * Input cap of 4 * 1024 * 1024 = 4,194,304 bytes; it is checked before each chunk is appended,
     * so the buffer never grows past it.
     */
    static final int MAX_BYTES = 4 * 1024 * 1024;

    /**
     * Returns at least one route or throws; IOException messages are shown to the user. The
     * 10,000-point limit counts points across the whole file, not per route.
     */
    static List<RoutePath> read(InputStream raw) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        for (int count; (count = raw.read(buffer)) != -1; ) {
            // Uses current size plus the pending chunk, so a file of exactly MAX_BYTES passes and
            // one more byte fails.
            if (bytes.size() + count > MAX_BYTES) throw new IOException("El GPX supera 4 MB.");
            bytes.write(buffer, 0, count);
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
        parser.setInput(new ByteArrayInputStream(bytes.toByteArray()), null);
        List<RoutePath> routes = new ArrayList<>();
        List<List<double[]>> segmentPoints = new ArrayList<>();
        List<double[]> currentPoints = null;
        String currentName = UiStrings.t("Ruta GPX");
        boolean sawGpx = false, vinculoNidos = false, ixtarexGpx = false, enMetadata = false;
        String kind = null;
        int routeDepth = -1, routeSegmentDepth = -1, points = 0;
        // nextToken is used instead of next because only nextToken reports DOCDECL, which the
        // check below turns into a rejection.
        for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
            if (event == XmlPullParser.DOCDECL) throw new IOException(UiStrings.t("No se admiten declaraciones DTD en GPX."));
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Depth 1 is the root element; anything other than gpx fails the whole read.
                if (parser.getDepth() == 1) {
                    if (!"gpx".equals(name)) throw new IOException(UiStrings.t("Selecciona un archivo GPX válido."));
                    sawGpx = true;
                    ixtarexGpx = "Ixtarex".equals(parser.getAttributeValue(null, "creator"));
                }
                if (parser.getDepth() == 2 && "metadata".equals(name)) enMetadata = true;
                // The link only counts when the creator matched, the parser is inside metadata and
                // the link sits at depth 3.
                if (ixtarexGpx && enMetadata && parser.getDepth() == 3 && "link".equals(name)
                        && "https://nests.example/nidos/".equals(parser.getAttributeValue(null, "href"))) vinculoNidos = true;
                // A route starts at depth 2. For rte, points sit directly under it, so collection
                // starts now with segment depth 2; for trk it waits for a trkseg.
                if (("trk".equals(name) || "rte".equals(name)) && parser.getDepth() == 2) {
                    kind = name; segmentPoints = new ArrayList<>(); currentPoints = "rte".equals(kind) ? new ArrayList<>() : null;
                    currentName = UiStrings.t("Ruta GPX"); routeDepth = 2; routeSegmentDepth = currentPoints == null ? -1 : 2;
                } else if (kind != null && "name".equals(name) && parser.getDepth() == routeDepth + 1) {
                    // nextText consumes through the closing tag, so the END_TAG branch never sees
                    // name. Blank names fall back to the default, and names are cut to 100 chars.
                    currentName = parser.nextText().trim(); if (currentName.isEmpty()) currentName = UiStrings.t("Ruta GPX"); if (currentName.length() > 100) currentName = currentName.substring(0, 100);
                } else if ("trk".equals(kind) && "trkseg".equals(name) && parser.getDepth() == 3) {
                    currentPoints = new ArrayList<>(); routeSegmentDepth = 3;
                } else if (currentPoints != null && parser.getDepth() == routeSegmentDepth + 1
                        && (("trk".equals(kind) && "trkpt".equals(name)) || ("rte".equals(kind) && "rtept".equals(name)))) {
                    if (++points > 10_000) throw new IOException("El GPX supera 10,000 puntos.");
                    // A missing lat or lon attribute makes parseDouble throw, which aborts the
                    // read like any other bad value.
                    double lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                    double lng = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                    if (!TravelMath.valid(lat, lng)) throw new IOException(UiStrings.t("El GPX contiene coordenadas inválidas."));
                    currentPoints.add(new double[]{lat, lng});
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getDepth() == 2 && "metadata".equals(parser.getName())) enMetadata = false;
                if ("trk".equals(kind) && "trkseg".equals(parser.getName()) && parser.getDepth() == 3) {
                    // Segments with fewer than two points are dropped. Nulling currentPoints means
                    // stray points before the next trkseg are ignored.
                    if (currentPoints != null && currentPoints.size() >= 2) segmentPoints.add(currentPoints); currentPoints = null;
                }
                if (kind != null && parser.getName().equals(kind) && parser.getDepth() == routeDepth) {
                    if ("rte".equals(kind) && currentPoints != null && currentPoints.size() >= 2) segmentPoints.add(currentPoints);
                    for (int i = 0; i < segmentPoints.size(); i++) {
                        // Several segments are named with the route name cut to 85 chars plus a
                        // numbered suffix; a track "Paseo" with three kept segments gives "Paseo ·
                        // tramo 1" to "Paseo · tramo 3". A single segment keeps the plain name.
                        String rutaNombre = segmentPoints.size() > 1
                                ? currentName.substring(0, Math.min(85, currentName.length())) + " · tramo " + (i + 1)
                                : currentName;
                        routes.add(new RoutePath(rutaNombre, segmentPoints.get(i)));
                        // Checked after adding, so the 101st route throws.
                        if (routes.size() > 100) throw new IOException("El GPX supera 100 rutas.");
                    }
                    // Reset so that content after the route is ignored until the next trk or rte
                    // opens.
                    kind = null; routeSegmentDepth = -1; routeDepth = -1; segmentPoints = new ArrayList<>(); currentPoints = null;
                }
            }
        }
        if (!sawGpx || routes.isEmpty()) throw new IOException(UiStrings.t("El GPX no contiene rutas o tracks con al menos dos puntos."));
        // The flag is applied after the loop, to every route, using the three-argument
        // constructor.
        if (vinculoNidos) for (int i = 0; i < routes.size(); i++) { RoutePath r = routes.get(i); routes.set(i, new RoutePath(r.name, r.points, true)); }
        return routes;
    }

    /** Writes a route as a single-segment GPX track. */
    static void write(OutputStream raw, RoutePath route) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(raw, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "gpx");
        serializer.attribute(null, "version", "1.1");
        serializer.attribute(null, "creator", "Ixtarex");
        // The namespace is written as a plain attribute with no namespace URI.
        serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
        if (route.fromNests) {
            serializer.startTag(null, "metadata");
            serializer.startTag(null, "link");
            serializer.attribute(null, "href", "https://nests.example/nidos/");
            serializer.endTag(null, "link");
            serializer.endTag(null, "metadata");
        }
        serializer.startTag(null, "trk");
        serializer.startTag(null, "name");
        serializer.text(route.name);
        serializer.endTag(null, "name");
        serializer.startTag(null, "trkseg");
        // Each point array is read as [lat, lng], the order read stores.
        for (double[] point : route.points) {
            serializer.startTag(null, "trkpt");
            serializer.attribute(null, "lat", Double.toString(point[0]));
            serializer.attribute(null, "lon", Double.toString(point[1]));
            serializer.endTag(null, "trkpt");
        }
        serializer.endTag(null, "trkseg");
        serializer.endTag(null, "trk");
        serializer.endTag(null, "gpx");
        serializer.endDocument();
        // Flushes but does not close raw; the caller owns and closes the stream.
        serializer.flush();
    }
}
