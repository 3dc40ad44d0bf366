/*
 * Adds one journal row to the running totals of a scope, in place, with the keys ActivityPanel
 * reads: captured, shiny, fled, transferred, uncertain, spins, particles, dust, unknownDust and
 * stopReason. JournalDb calls it for every new row and replays old rows through it on upgrade, so
 * it only ever adds. A capture's disposition 7 counts as transferred and 8 as unconfirmed; a dust
 * of -1 means the reward was not confirmed and is counted apart instead of estimated.
 */
package app.ixtarex;

import org.json.JSONException;
import org.json.JSONObject;

final class ActivityTotals {
    private ActivityTotals() {}

    static void add(JSONObject totals, String kind, JSONObject data) throws JSONException {
        switch (kind) {
            case "CAPTURED":
                add(totals, "captured", 1);
                if (data.optBoolean("shiny")) add(totals, "shiny", 1);
                int disposition = data.optInt("disposition");
                if (disposition == 7) add(totals, "transferred", 1);
                if (disposition == 8) add(totals, "uncertain", 1);
                break;
            case "FLED":
                add(totals, "fled", 1);
                break;
            case "TRANSFER":
                add(totals, "transferred", data.optLong("transferred"));
                add(totals, "uncertain", data.optLong("uncertain"));
                break;
            case "SPIN":
            case "GYMSPIN":
                add(totals, "spins", 1);
                break;
            case "ERROR":
                reason(totals, data.optString("detail"), data.optString("title"));
                break;
            case "ROUTE":
                String title = data.optString("title"), detail = data.optString("detail");
                reason(totals, title.isEmpty() || detail.isEmpty() ? detail : title + " · " + detail,
                        title);
                break;
            default:
                break;
        }
        add(totals, "particles", data.optLong("particles"));
        long dust = data.optLong("dust", 0);
        if (dust >= 0) add(totals, "dust", dust);
        else if (dust == -1) add(totals, "unknownDust", 1);
    }

    private static void add(JSONObject totals, String key, long amount) throws JSONException {
        if (amount != 0) totals.put(key, totals.optLong(key) + amount);
    }

    private static void reason(JSONObject totals, String text, String fallback)
            throws JSONException {
        String value = text.isEmpty() ? fallback : text;
        if (!value.isEmpty()) totals.put("stopReason", value);
    }
}
