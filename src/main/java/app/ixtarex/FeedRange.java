/*
 * Parses a search radius typed in kilometres and tests whether a point lies within it, with 0
 * meaning no limit.
 */
package app.ixtarex;

final class FeedRange {
    static double parse(String text) {
        double value;
        try {
            // A comma is accepted as the decimal point, so " 2,5 " gives 2.5; null or unparsable
            // text ends in the first message.
            value = Double.parseDouble(text.trim().replace(',', '.'));
        } catch (Exception exception) {
            throw new IllegalArgumentException("Escribe un radio entre 0 y 20000 km; 0 = sin " + "límite.");
        }
        // "NaN" and "Infinity" parse without error, so isFinite is what rejects them.
        if (!Double.isFinite(value) || value < 0 || value > 20_000)
            throw new IllegalArgumentException("El radio debe estar entre 0 y 20000 km.");
        return value;
    }

    static boolean contains(double radiusKm, double originLatitude, double originLongitude, double latitude,
                            double longitude) {
        if (!Double.isFinite(radiusKm) || radiusKm < 0 || !TravelMath.valid(originLatitude, originLongitude)
                || !TravelMath.valid(latitude, longitude)) return false;
        // Zero accepts every point, but invalid coordinates have already been rejected above.
        if (radiusKm == 0) return true;
        // A 0.01 m tolerance is added: a 1.5 km radius accepts points up to 1500.01 m away.
        return TravelMath.metres(originLatitude, originLongitude, latitude, longitude)
                <= radiusKm * 1_000 + 0.01;
    }
}
