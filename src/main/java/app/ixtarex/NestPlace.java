/*
 * Turns reverse-geocoder results and map-tag query responses into the fields of a nest place JSON
 * object, and builds a display title from those fields. address copies fields from an Android
 * Address into the object, and parse picks the best-ranked named area from a tag response. title,
 * country and flag read the stored fields back, preferring an ISO country code and otherwise
 * matching the last comma part of the stored name against localized country names. The
 * country-name table is filled once in the static initializer and is only read after that.
 */
package app.ixtarex;

import android.location.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NestPlace {
    private static final Set<String> ISO_CODES = new HashSet<>(Arrays.asList(Locale.getISOCountries()));
    /**
     * Maps lowercase country display names in the default locale, English and Spanish to their ISO
     * code. A name shared by two codes keeps whichever code was put last.
     */
    private static final Map<String, String> COUNTRY_CODES = new HashMap<>();

    static {
        for (String code : ISO_CODES) {
            Locale[] options = {Locale.getDefault(), Locale.ENGLISH, new Locale("es")};
            for (Locale option : options) {
                COUNTRY_CODES.put(new Locale("", code).getDisplayCountry(option).toLowerCase(Locale.ROOT), code);
            }
        }
    }

    /**
     * Collapses every run of whitespace to one space and trims. Null becomes "", so callers test
     * isEmpty instead of null.
     */
    static String clean(String value) {
        return value == null ? "" : value.replaceAll("\\s+", " ").trim();
    }

    /**
     * A stored country_code such as "mx" is accepted as "MX" when it is a known ISO code.
     * Otherwise a name like "Parque, Quito, Ecuador" is split on commas, and "ecuador" is looked
     * up in COUNTRY_CODES. An unknown or missing country gives "".
     */
    static String countryCode(JSONObject place) {
        String code = place.optString("country_code").toUpperCase(Locale.ROOT);
        if (ISO_CODES.contains(code)) return code;
        String[] parts = place.optString("name").split(",");
        String country = parts.length == 0 ? "" : clean(parts[parts.length - 1]);
        if (country.isEmpty()) return "";
        String result = COUNTRY_CODES.get(country.toLowerCase(Locale.ROOT));
        return result == null ? "" : result;
    }

    /**
     * Each letter is offset from 0x1F1E6, the Unicode regional indicator for A. For example "MX"
     * gives indicators 12 and 23, which render as one flag. Anything other than two capital
     * letters gives "".
     */
    static String flag(String country) {
        if (country == null || !country.matches("[A-Z]{2}")) return "";
        return new String(Character.toChars(0x1F1E6 + country.charAt(0) - 'A')) +
            new String(Character.toChars(0x1F1E6 + country.charAt(1) - 'A'));
    }

    /**
     * A known code yields the country name in the UI language, so it can differ from the stored
     * country text. The stored text is used only when no code resolves.
     */
    static String country(JSONObject place) {
        String code = countryCode(place);
        return code.isEmpty() ? clean(place.optString("country")) :
            new Locale("", code).getDisplayCountry(new Locale(UiStrings.language()));
    }

    /**
     * The name comes from place_name, then street, then the first comma part of the stored name.
     * The placeholder names "Zona …" and "Ubicación sin nombre" are never reused. Only that last
     * fallback is dropped when it is purely digits, slashes or dashes, or repeats the locality,
     * state or country. Locality, state and country are then appended, skipping empty parts and
     * case-insensitive repeats. For example, "Parque Central" in Quito, Pichincha, EC gives the
     * flag, a space, then "Parque Central, Quito, Pichincha, Ecuador".
     */
    static String title(JSONObject place) {
        String name = clean(place.optString("place_name"));
        if (name.isEmpty()) name = clean(place.optString("street"));
        if (name.isEmpty()) {
            String stored = clean(place.optString("name"));
            if (!stored.startsWith("Zona ") && !stored.equals("Ubicación sin nombre")) {
                // The -1 limit keeps empty pieces, so index 0 always exists even for "" or ",x".
                name = clean(stored.split(",", -1)[0]);
            }
            if (name.matches("[0-9\\s/-]+") || name.equalsIgnoreCase(clean(place.optString("locality"))) ||
                name.equalsIgnoreCase(clean(place.optString("state"))) || name.equalsIgnoreCase(country(place))) {
                name = "";
            }
        }
        if (name.isEmpty()) name = UiStrings.t("Lugar sin identificar");
        List<String> parts = new ArrayList<>();
        parts.add(name);
        for (String part : new String[]{clean(place.optString("locality")), clean(place.optString("state")), country(place)}) {
            // Empty parts start out marked as duplicates so they are never appended.
            boolean duplicate = part.isEmpty();
            for (String current : parts) {
                if (current.equalsIgnoreCase(part)) {
                    duplicate = true;
                }
            }
            if (!duplicate) {
                parts.add(part);
            }
        }
        String flag = flag(countryCode(place));
        return (flag.isEmpty() ? "" : flag + " ") + String.join(", ", parts);
    }

    /**
     * Only fields the Address actually carries are written, so earlier values survive a sparse
     * result. country_code is stored only as two letters, and state only when non-empty.
     */
    static void address(JSONObject place, Address address) throws JSONException {
        if (address.getAddressLine(0) != null) place.put("name", clean(address.getAddressLine(0)));
        String countryCode = clean(address.getCountryCode()).toUpperCase(Locale.ROOT);
        if (countryCode.matches("[A-Z]{2}")) place.put("country_code", countryCode);
        if (address.getCountryName() != null) place.put("country", clean(address.getCountryName()));
        if (address.getLocality() != null) place.put("locality", clean(address.getLocality()));
        if (!clean(address.getAdminArea()).isEmpty()) place.put("state", clean(address.getAdminArea()));
        String street = clean(address.getThoroughfare());
        if (!street.isEmpty()) place.put("street", street);

        String featureName = clean(address.getFeatureName());
        // The feature name counts as a place name unless it is a house-number-like string or looks
        // like a plus code (4–8 code characters, '+', then 2–3 more). It is also rejected when it
        // equals one of the descriptive fields below.
        boolean placeName = !featureName.isEmpty()
            && !featureName.matches("[0-9\\s/-]+")
            && !featureName.matches("(?i)[23456789CFGHJMPQRVWX]{4,8}\\+[23456789CFGHJMPQRVWX]{2,3}.*");
        String[] descriptiveFields = {
            address.getLocality(), address.getSubLocality(), address.getAdminArea(),
            address.getSubAdminArea(), address.getCountryName(), address.getPostalCode(),
            address.getSubThoroughfare()
        };
        for (String field : descriptiveFields) {
            if (featureName.equalsIgnoreCase(clean(field))) {
                placeName = false;
            }
        }
        // A place_name confirmed by parse is never replaced here. Unconfirmed ones fall back to
        // the street, or are removed so a stale name does not linger.
        if (!place.optBoolean("place_confirmed")) {
            if (placeName) {
                place.put("place_name", featureName);
            } else if (!street.isEmpty()) {
                place.put("place_name", street);
            } else {
                place.remove("place_name");
            }
        }
        // address_version 2 is what NestPlaces.enrich checks to skip geocoding this nest again.
        place.put("address_checked", true).put("address_version", 2);
    }

    /**
     * The first matching tag wins, in this order. The Spanish labels feed the ranking in parse,
     * and "" means the area is not a candidate.
     */
    static String kind(JSONObject tags) {
        String leisure = tags.optString("leisure");
        if (tags.optString("place").equals("square")) return "Plaza";
        if (leisure.equals("park")) return "Parque";
        if (leisure.equals("garden")) return "Jardín";
        if (tags.optString("tourism").equals("zoo")) return "Zoológico";
        if (tags.optString("tourism").equals("museum")) return "Museo";
        if (tags.optString("shop").equals("mall")) return "Centro comercial";
        if (tags.optString("boundary").equals("national_park")) return "Parque nacional";
        if (leisure.equals("nature_reserve")) return "Reserva natural";
        if (tags.optString("landuse").equals("forest") || tags.optString("natural").equals("wood")) return "Bosque";
        if (leisure.equals("recreation_ground") || tags.optString("landuse").equals("recreation_ground")) return "Área recreativa";
        return "";
    }

    /**
     * getJSONArray throws when "elements" is missing. Country (admin_level 2) and state
     * (admin_level 4) values from later elements overwrite earlier ones.
     */
    static JSONObject parse(JSONObject response) throws JSONException {
        JSONArray elements = response.getJSONArray("elements");
        JSONObject result = new JSONObject();
        int rank = Integer.MAX_VALUE;
        for (int index = 0; index < elements.length(); index++) {
            JSONObject tags = elements.getJSONObject(index).optJSONObject("tags");
            if (tags == null) continue;
            if (tags.optString("admin_level").equals("2")) {
                // Falls back from the ISO3166-1:alpha2 tag to ISO3166-1 when the first is absent.
                String code = tags.optString("ISO3166-1:alpha2", tags.optString("ISO3166-1")).toUpperCase(Locale.ROOT);
                if (code.matches("[A-Z]{2}")) {
                    result.put("country_code", code);
                }
                result.put("country", tags.optString("name:es", tags.optString("name")));
            }
            if (tags.optString("admin_level").equals("4")) {
                result.put("state", NestPlace.clean(tags.optString("name:es", tags.optString("name"))));
            }
            String kind = kind(tags);
            String name = clean(tags.optString("name:es", tags.optString("name")));
            // Unnamed areas and names over 200 characters are never ranked.
            if (kind.isEmpty() || name.isEmpty() || name.length() > 200) continue;
            // Lower is better: Parque/Plaza 0, Jardín/Zoológico 1, Bosque 3, and every other kind
            // 2. Because the test is strictly "<", the first element of the best rank wins. For
            // example, a garden (1) followed by a park (0) ends with the park.
            int current = kind.equals("Parque") || kind.equals("Plaza") ? 0 :
                kind.equals("Jardín") || kind.equals("Zoológico") ? 1 :
                kind.equals("Bosque") ? 3 : 2;
            if (current < rank) {
                result.put("place_kind", kind).put("place_name", name).put("place_confirmed", true)
                    .put("place_source", "openstreetmap");
                rank = current;
            }
        }
        return result;
    }
}
