/*
 * Checks coordinates, measures great-circle distance with the haversine formula on a sphere of
 * radius 6,371 km, maps a distance to a cooldown and formats milliseconds as hh:mm:ss.
 */
package app.ixtarex;

import java.util.Locale;

final class TravelMath {
	static boolean valid(double latitude, double longitude) {
		return Double.isFinite(latitude) && Double.isFinite(longitude)
			&& Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
	}

	static double metres(double aLatitude, double aLongitude, double bLatitude, double bLongitude) {
		if (!valid(aLatitude, aLongitude) || !valid(bLatitude, bLongitude)) throw new IllegalArgumentException("Coordenadas inválidas");
		double earth = 6_371_000d, lat = Math.toRadians(bLatitude - aLatitude),
			lon = Math.toRadians(bLongitude - aLongitude);
		double h = Math.sin(lat / 2d) * Math.sin(lat / 2d)
			+ Math.cos(Math.toRadians(aLatitude)) * Math.cos(Math.toRadians(bLatitude))
			* Math.sin(lon / 2d) * Math.sin(lon / 2d);
		// h is clamped to 0..1 so rounding cannot push asin outside its domain.
		return 2d * earth * Math.asin(Math.sqrt(Math.max(0, Math.min(1, h))));
	}

	/** No cooldown under 50 m, 60 ms per metre up to 1 km, then a stepped table by kilometres. */
	static long cooldownMillis(double metres) {
		if (!Double.isFinite(metres) || metres < 0) throw new IllegalArgumentException();
		if (metres < 50) return 0;
		// Example: 500 m gives 30,000 ms, and 1,000 m gives 60,000 ms, which matches the first
		// table row.
		if (metres <= 1_000) return (long) Math.ceil(metres * 60);
		int[] km = {1,2,3,5,7,9,10,12,18,26,42,65,76,81,100,220,250,350,375,460,500,565,700,800,900,1000,1100,1200,1300,1350};
		int[] minutes = {1,1,2,2,5,7,7,8,10,15,19,22,25,25,35,40,45,51,54,62,65,69,78,84,92,99,107,114,117,120};
		// Picks the first row whose distance is at least the input. For example, 4 km falls in the
		// 5 km row, which is 2 minutes. Past 1,350 km the result is 120 minutes.
		for (int i = 0; i < km.length; i++) if (metres <= km[i] * 1_000d) return minutes[i] * 60_000L;
		return 120 * 60_000L;
	}

	static String duration(long milliseconds) {
		// Rounds up to whole seconds, so 1 ms shows 00:00:01 and negative values show 00:00:00.
		// Hours are not capped at 24.
		long seconds = (Math.max(0L, milliseconds) + 999L) / 1_000L;
		return String.format(Locale.US, "%02d:%02d:%02d",
			seconds / 3_600L, seconds / 60L % 60L, seconds % 60L);
	}
}
