package app.ixtarex;

import android.content.Context;

final class GalarAlert {
    final String id;
    final int species;

    private GalarAlert(String id, int species) {
        this.id = id;
        this.species = species;
    }

    static GalarAlert parse(String value) {
        if (value == null || value.isEmpty() || value.equals("-")) return null;
        String[] parts = value.split(",", -1);
        if (parts.length != 2) return null;
        try {
            String id = ShinySearchPolicy.encounter(parts[0]);
            int species = Integer.parseInt(parts[1]);
            return id.isEmpty() || !bird(species) ? null : new GalarAlert(id, species);
        } catch (NumberFormatException error) {
            return null;
        }
    }

    String name() { return name(species); }

    static String name(int species) {
        switch (species) {
            case 144: return UiStrings.t("Articuno de Galar");
            case 145: return UiStrings.t("Zapdos de Galar");
            case 146: return UiStrings.t("Moltres de Galar");
            default: return UiStrings.t("Ave de Galar");
        }
    }

    static boolean enabled(Context context) {
        return FeedStore.prefs(context).getBoolean("galar_alert", true);
    }

    static void enabled(Context context, boolean value) {
        FeedStore.prefs(context).edit().putBoolean("galar_alert", value).apply();
    }

    static boolean autocatch(Context context) {
        return FeedStore.prefs(context).getBoolean("galar_autocatch", false);
    }

    static int autocatchFlag(Context context) {
        return autocatch(context) ? 1 : 0;
    }

    static boolean bird(int species) {
        return species == 144 || species == 145 || species == 146;
    }
}
