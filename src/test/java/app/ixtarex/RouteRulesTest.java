package app.ixtarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the location and route jobs rest on: frames, catalogues, clamps, codecs, walkers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RouteRulesTest {
    private static final String UID = "0a1b2c3d";

    private static String[] route(String owner, String located, String id, String reverse, String readable,
                                  String state, String rewards, String points) {
        return ("ROUTE 1 " + owner + " " + located + " " + id + " 42 " + reverse + " " + readable + " " + state
                + " " + rewards + " 0 12.5 6869 " + points).split(" ");
    }

    /** OfficialRoute: frame checks, walkability, direction, closing and absence, location freshness. */
    @Test public void officialRouteFrames() throws Exception {
        OfficialRoute.reset();
        String path = "10,20;10.001,20.001;10.002,20.002";
        String owner = GameAccount.accountKey(UID);
        assertThrows(IOException.class, () -> OfficialRoute.accept("ROUTE 1 - 0".split(" ")));
        assertThrows(IOException.class, () -> OfficialRoute.accept("ROUTE 1 abc 0 -".split(" ")));
        assertThrows(IOException.class, () -> OfficialRoute.accept("ROUTE 1 - 0 x".split(" ")));
        assertThrows(IOException.class, () -> OfficialRoute.accept(route(UID, "0", "a/b", "0", "1", "1", "0", path)));
        assertThrows(IOException.class, () -> OfficialRoute.accept(route(UID, "0", "r1", "0", "1", "6", "0", path)));
        assertThrows(IOException.class, () -> OfficialRoute.accept(route(UID, "0", "r1", "0", "1", "1", "0", "10,20;95,1")));
        assertNull(OfficialRoute.current());

        OfficialRoute.accept(route(UID, "1", "r1", "1", "1", "2", "0", path));
        OfficialRoute first = OfficialRoute.current();
        assertTrue(first.canWalk());
        assertEquals("r1/42/r", first.key());
        assertEquals("hi", first.name);
        assertEquals(12.5, first.travelled, 0);
        assertEquals(10.002, first.ordered().get(0)[0], 0);
        assertEquals(10.0, first.points.get(0)[0], 0);
        assertTrue(OfficialRoute.locationFresh());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertFalse(OfficialRoute.locationFresh());

        for (String[] f : Arrays.asList(route(UID, "0", "r1", "0", "1", "3", "0", path),
                route(UID, "0", "r1", "0", "1", "1", "1", path), route(UID, "0", "r1", "0", "0", "1", "0", path),
                route(UID, "0", "r1", "0", "1", "1", "0", "10,20"))) {
            OfficialRoute.accept(f);
            assertFalse(String.join(" ", f), OfficialRoute.current().canWalk());
        }
        // Another route on the same account closes the earlier one; reopening it clears the mark.
        OfficialRoute.accept(route(UID, "0", "r2", "0", "1", "1", "0", path));
        assertTrue(OfficialRoute.closed(owner, "r1/42/f"));
        assertTrue(OfficialRoute.closed(owner, "r1/0/f"));
        assertFalse(OfficialRoute.closed("", "r1/42/f"));
        OfficialRoute.accept("ROUTE 1 0a1b2c3d 0 ?".split(" "));
        assertFalse(OfficialRoute.absenceConfirmed(owner));
        assertFalse(OfficialRoute.closed(owner, "r2/42/f"));
        OfficialRoute.accept(route(UID, "0", "r1", "0", "1", "1", "0", path));
        assertFalse(OfficialRoute.closed(owner, "r1/42/f"));
        // r2, shown before the "?" frame, gave way to r1.
        assertTrue(OfficialRoute.closed(owner, "r2/42/f"));
        OfficialRoute.accept("ROUTE 1 0a1b2c3d 0 -".split(" "));
        assertNull(OfficialRoute.current());
        assertTrue(OfficialRoute.absenceConfirmed(owner));
        assertTrue(OfficialRoute.closed(owner, "r1/42/f"));
    }

    /** RouteJourneyPolicy: the rejoin takes the segment within the 40 m window nearest the avatar, not the first. */
    @Test public void officialRouteRejoinsTheNearestSegment() {
        List<double[]> leg = Arrays.asList(new double[]{10, 20}, new double[]{10, 20.0001}, new double[]{10.0002, 20.0001});
        assertEquals(2, RouteJourneyPolicy.join(leg, new double[]{10.0002, 20.0001}, 0).next);
    }

    /** HotspotCatalog: bad places are dropped, countries normalised, order by local clock then name. */
    @Test public void hotspotCatalogueRules() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONArray places = new JSONArray()
                .put(place("B", "mx", "America/Mexico_City", 19.4, -99.1))
                .put(place("A", "MX", "America/Mexico_City", 19.5, -99.2))
                .put(place("T", "JP", "Asia/Tokyo", 35.6, 139.7))
                .put(place("Z", "ES", "Not/AZone", 40.4, -3.7))
                .put(place("C", "E1", "Europe/Madrid", 40.4, -3.7))
                .put(place("P", "FR", "Europe/Paris", 95, 2));
        FeedStore.prefs(app).edit().putString("hotspots_v1", places.toString()).apply();
        List<HotspotCatalog.Place> cached = new ArrayList<>(HotspotCatalog.cached(app));
        HotspotCatalog.sort(cached, 1_700_000_000_000L);
        List<String> names = new ArrayList<>();
        for (HotspotCatalog.Place p : cached) names.add(p.name + p.country);
        assertEquals(Arrays.asList("TJP", "AMX", "BMX"), names);
        assertThrows(Exception.class, () -> HotspotTime.zone(""));
        assertEquals("12:00 PM", HotspotTime.clock("UTC", java.util.Locale.US, 1_700_049_600_000L)
                .replace('\u202f', ' '));
    }

    private static JSONObject place(String name, String country, String zone, double lat, double lon) throws Exception {
        return new JSONObject().put("name", name).put("city", "c").put("country", country).put("zone", zone)
                .put("lat", lat).put("lon", lon).put("tags", new JSONArray().put("raids"));
    }

    /** JoystickPosition.Area: insets and offsets beyond the screen clamp; bad saved values fall back. */
    @Test public void joystickAreaClamps() {
        JoystickPosition.Area area = new JoystickPosition.Area(1000, 2000, 100, 200, 300, 400);
        assertEquals(900, area.clampX(5000));
        assertEquals(0, area.clampX(-5));
        assertEquals(300, area.clampY(0));
        assertEquals(1400, area.clampY(9999));
        assertEquals(1f, area.normalY(1400), 0);
        assertEquals(850, area.restoreY(0.5f, 0));
        assertEquals(1400, area.restoreY(Float.NaN, 5000));
        assertEquals(900, area.restoreX(2f, 4000));
        JoystickPosition.Area tiny = new JoystickPosition.Area(100, 100, 500, 50, 80, 80);
        assertEquals(0, tiny.right);
        assertEquals(50, tiny.top);
        assertEquals(50, tiny.bottom);
        assertEquals(0, tiny.normalX(40), 0);
        assertEquals("gps_joystick_landscape_v1", JoystickPosition.key(2000, 1000));
    }

    /** GpxCodec writes a route that reads back the same; DTDs and one-point segments are refused. */
    @Test public void gpxRoundTrip() throws Exception {
        RoutePath path = new RoutePath("Paseo & río <1>", Arrays.asList(new double[]{19.4326, -99.1332},
                new double[]{19.4336, -99.1342}, new double[]{19.4346, -99.1352}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GpxCodec.write(out, path);
        List<RoutePath> back = GpxCodec.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, back.size());
        assertEquals("Paseo & río <1>", back.get(0).name);
        assertEquals(3, back.get(0).points.size());
        assertEquals(-99.1352, back.get(0).points.get(2)[1], 1e-6);
        assertThrows(IOException.class, () -> GpxCodec.read(gpx("<!DOCTYPE gpx [<!ENTITY x \"y\">]>"
                + "<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"1\"/><trkpt lat=\"2\" lon=\"2\"/></trkseg></trk></gpx>")));
        assertThrows(Exception.class, () -> GpxCodec.read(gpx("<gpx><trk><trkseg><trkpt lat=\"1\" lon=\"1\"/></trkseg></trk></gpx>")));
    }

    private static ByteArrayInputStream gpx(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** RouteWalker: there-and-back ends on the way back, loops close the circuit, laps count. */
    @Test public void routeWalkerModes() {
        List<double[]> points = Arrays.asList(new double[]{0, 0}, new double[]{0, 0.001}, new double[]{0.001, 0.001});
        RoutePath path = new RoutePath("r", points);
        double one = RouteWalker.lapMetres(points, RouteWalker.ONCE);
        assertEquals(2 * one, RouteWalker.lapMetres(points, RouteWalker.BACK), 1e-6);
        assertTrue(RouteWalker.lapMetres(points, RouteWalker.LOOP) > one);
        RouteWalker back = new RouteWalker(path, RouteWalker.BACK, 1, false);
        double[] at = {0, 0};
        int steps = 0;
        while (!back.finished() && steps++ < 10_000) at = back.advance(at[0], at[1], 10);
        assertTrue(back.completed());
        assertTrue(back.returning());
        assertEquals(0, at[0], 1e-6);
        assertEquals(0, at[1], 1e-6);
        RouteWalker loop = new RouteWalker(path, RouteWalker.LOOP, 2, false);
        at = new double[]{0, 0};
        steps = 0;
        while (!loop.finished() && steps++ < 10_000) at = loop.advance(at[0], at[1], 10);
        assertEquals(2, loop.lap());
        assertEquals(2 * RouteWalker.lapMetres(points, RouteWalker.LOOP), loop.travelled(at[0], at[1]), 15);
    }

    /** CooldownDb: an older action never replaces a newer one; clearing stops the legacy import. */
    @Test public void cooldownReferenceRules() {
        CooldownDb db = CooldownDb.get(RuntimeEnvironment.getApplication());
        CooldownReference newer = new CooldownReference("spin", 5000, 1_700_000_000_000L, 3, 10, 20);
        CooldownReference older = new CooldownReference("catch", 4000, 1_700_000_100_000L, 3, 11, 21);
        assertTrue(db.save("acct", newer));
        assertFalse(db.save("acct", older));
        assertEquals("spin", db.read("acct").source);
        assertTrue(db.save("acct", new CooldownReference("gym", 1, 1, 4, 12, 22)));
        assertThrows(IllegalArgumentException.class, () -> db.save("", newer));
        assertNull(db.read(""));
        db.clear("acct");
        assertNull(db.read("acct"));
        assertTrue(db.importLegacy("acct", "Ash", "acct", newer));
        assertNull(db.read("acct"));
        assertFalse(db.importLegacy("other", "Misty", "misty", newer));
    }
}
