/*
 * Turns a row's weather_boost code into a Spanish status line using two index-aligned tables whose
 * index 0 holds an empty string.
 */
package app.ixtarex;

import org.json.JSONObject;

final class FeedWeather {
    private static final String[] NAMES = {
            "", "Despejado", "Lluvioso", "Parcialmente nublado",
            "Nublado", "Ventoso", "Nevando", "Niebla"
    };
    private static final String[] ICONS = {
            "", "\u2600\ufe0f", "\ud83c\udf27\ufe0f", "\u26c5", "\u2601\ufe0f",
            "\ud83d\udca8", "\u2744\ufe0f", "\ud83c\udf2b\ufe0f"
    };

    /**
     * A default of -1 marks a missing field. Out-of-range codes get the no-data text and 0 means
     * not boosted. Code 3 gives the icon at index 3 plus "Potenciado · Parcialmente nublado".
     */
    static String text(JSONObject item) {
        int weather = item.optInt("weather_boost", -1);
        if (weather < 0 || weather >= NAMES.length) {
            return "Potenciación y clima: sin datos del proveedor";
        }
        if (weather == 0) return "No potenciado · clima no informado";
        return ICONS[weather] + " Potenciado · " + NAMES[weather];
    }
}
