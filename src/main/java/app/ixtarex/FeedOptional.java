/*
 * Reads gender, event_name and requires_ticket leniently, returning neutral values for anything
 * malformed, and writes them back only in valid form. The readers validate; normalize applies them
 * in place and copy onto another object. merge combines two items so that any disagreement clears
 * the key and sets a *_conflict flag. symbol and labels build display text from the validated
 * values.
 */
package app.ixtarex;

import org.json.JSONException;
import org.json.JSONObject;

/** Normalize optional display attributes received from independent providers. */
final class FeedOptional {
    /**
     * Only integral JSON numbers from 1 to 3 count; a double such as 1.0, a string or an
     * out-of-range value gives 0, which every caller treats as absent.
     */
    static int gender(JSONObject item) {
        Object value = item.opt("gender");
        return (value instanceof Integer || value instanceof Long) && ((Number) value).longValue() >= 1
                && ((Number) value).longValue() <= 3 ? ((Number) value).intValue() : 0;
    }

    static String symbol(JSONObject item) {
        int gender = gender(item);
        // Gender 3 is valid but has no symbol.
        return gender == 1 ? " \u2642" : gender == 2 ? " \u2640" : "";
    }

    static String event(JSONObject item) {
        Object value = item.opt("event_name");
        if (!(value instanceof String)) return "";
        String text = ((String) value).trim();
        // "  Fest  " becomes "Fest"; text that is blank or longer than 120 characters after
        // trimming is treated as absent.
        return text.length() > 0 && text.length() <= 120 ? text : "";
    }

    static Boolean ticket(JSONObject item) {
        Object value = item.opt("requires_ticket");
        // null covers both an absent key and a non-boolean value such as the string "true".
        return value instanceof Boolean ? (Boolean) value : null;
    }

    static void normalize(JSONObject item) throws JSONException {
        int gender = gender(item);
        if (gender == 0) item.remove("gender"); else item.put("gender", gender);
        String event = event(item);
        if (event.isEmpty()) item.remove("event_name"); else item.put("event_name", event);
        if (ticket(item) == null) item.remove("requires_ticket");
    }

    static void copy(JSONObject source, JSONObject target) throws JSONException {
        int gender = gender(source);
        String event = event(source);
        Boolean ticket = ticket(source);
        if (gender != 0) target.put("gender", gender);
        if (!event.isEmpty()) target.put("event_name", event);
        if (ticket != null) target.put("requires_ticket", ticket);
    }

    /**
     * A key whose *_conflict flag is already true is skipped, so no later source can re-add it.
     * Target gender 1 with source gender 2 removes gender and sets gender_conflict; a target
     * without an event takes the source's "Fest".
     */
    static void merge(JSONObject target, JSONObject source) throws JSONException {
        normalize(target);
        JSONObject normalizedSource = new JSONObject();
        copy(source, normalizedSource);
        for (String key : new String[]{"gender", "event_name", "requires_ticket"}) {
            String conflict = key + "_conflict";
            if (target.optBoolean(conflict)) continue;
            if (target.has(key) && normalizedSource.has(key)
                    && !target.get(key).equals(normalizedSource.get(key))) {
                target.remove(key);
                target.put(conflict, true);
            } else if (!target.has(key) && normalizedSource.has(key)) {
                target.put(key, normalizedSource.get(key));
            }
        }
    }

    static String labels(JSONObject item) {
        String event = event(item);
        Boolean ticket = ticket(item);
        String ticketLabel = ticket == null ? "" : UiStrings.t(ticket
                ? "Requiere entrada" : "Sin entrada requerida");
        // The middle-dot separator appears only when both parts are non-empty.
        return event + (event.isEmpty() || ticketLabel.isEmpty() ? "" : " \u00b7 ") + ticketLabel;
    }
}
