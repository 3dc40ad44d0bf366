/*
 * Parses a typed or pasted destination such as "19.4326, -99.1332" (comma, semicolon or spaces
 * between the two numbers, decimal points only) into {latitude, longitude}. Anything else throws
 * IllegalArgumentException with a message for the input field; the ranges are checked by
 * PokemodFeed.coordinates.
 */
package app.ixtarex;

final class CoordinateInput {
    static double[] parse(String text) {
        String[] parts = text.trim().split("\\s*[,;]\\s*|\\s+");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty())
            throw new IllegalArgumentException(UiStrings.t("Escribe latitud y longitud separadas por una coma."));
        PokemodFeed.coordinates(parts[0], parts[1]);
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }
}
