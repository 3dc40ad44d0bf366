package app.ixtarex;

import java.util.Set;

final class GalarAlertPolicy {
    private GalarAlertPolicy() {}

    static String key(String accountKey, String encounter) {
        String id = ShinySearchPolicy.key(encounter);
        return accountKey == null || accountKey.isEmpty()
                || id.isEmpty() ? "" : accountKey + ":" + id;
    }

    static String sound(String configured) {
        return PokemonSoundCatalog.normalize(configured);
    }

    static boolean remember(Set<String> stored, String accountKey,
            String encounter) {
        String id = key(accountKey, encounter);
        return !id.isEmpty() && stored.add(id);
    }

    static boolean maySound(boolean enabled, boolean silent, int rank) {
        return enabled && !silent && rank > 0;
    }
}
