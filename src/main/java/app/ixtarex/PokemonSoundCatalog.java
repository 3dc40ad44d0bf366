/*
 * Fixed table of 16 alert sound samples. Each has a stable id, a number, a duration in
 * milliseconds and four labels in Spanish, English, Portuguese and French order. normalize() maps
 * an unknown id to DEFAULT, and sample() returns the matching entry.
 */
package app.ixtarex;

final class PokemonSoundCatalog {
    static final String DEFAULT = "subida-nivel";
    static final class Sample {
        final String id; final int number, millis; final String[] labels;
        Sample(String id, int number, int millis, String... labels) {
            this.id = id; this.number = number; this.millis = millis; this.labels = labels;
        }
    }
    /**
     * Ids must stay unique, and DEFAULT must remain one of them, or sample() reaches its
     * AssertionError.
     */
    static final Sample[] ALL = {
        new Sample("pika-pika", 1, 1542, "Pika pika", "Pika pika", "Pika pika", "Pika pika"),
        new Sample("shiny-pokemon", 2, 895, "Destello shiny Pokémon", "Pokémon shiny sparkle", "Brilho de Pokémon brilhante", "Éclat chromatique Pokémon"),
        new Sample("pokebola", 3, 4253, "Salida de la Pokébola", "Poké Ball release", "Saída da Poké Bola", "Sortie de Poké Ball"),
        new Sample("captura-pokemon", 4, 3877, "Captura Pokémon clásica", "Classic Pokémon catch", "Captura Pokémon clássica", "Capture Pokémon classique"),
        new Sample("bip-digital", 5, 835, "Bip digital corto", "Short digital beep", "Bipe digital curto", "Bip numérique bref"),
        new Sample("descubrimiento", 6, 1555, "Descubrimiento de fantasía", "Fantasy discovery", "Descoberta de fantasia", "Découverte fantastique"),
        new Sample("subida-nivel", 7, 2552, "Subida de nivel Pokémon", "Pokémon level up", "Subida de nível Pokémon", "Montée de niveau Pokémon"),
        new Sample("centro-pokemon", 8, 3148, "Curación del Centro Pokémon", "Pokémon Center healing", "Cura do Centro Pokémon", "Soin du Centre Pokémon"),
        new Sample("objeto-encontrado", 9, 1493, "Objeto encontrado Pokémon", "Pokémon item found", "Objeto Pokémon encontrado", "Objet Pokémon trouvé"),
        new Sample("marimba", 10, 2309, "Marimba mágica", "Magic marimba", "Marimba mágica", "Marimba magique"),
        new Sample("campanillas", 11, 2530, "Campanillas alegres", "Cheerful bells", "Sinos alegres", "Clochettes joyeuses"),
        new Sample("cristal", 12, 1990, "Timbre mágico de cristal", "Crystal magic chime", "Toque mágico de cristal", "Carillon magique de cristal"),
        new Sample("destello-hada", 13, 923, "Destello de hada", "Fairy sparkle", "Brilho de fada", "Éclat féerique"),
        new Sample("flauta", 14, 2984, "Flauta de descubrimiento", "Discovery flute", "Flauta da descoberta", "Flûte de découverte"),
        new Sample("confirmacion", 15, 869, "Confirmación breve", "Brief confirmation", "Confirmação breve", "Confirmation brève"),
        new Sample("recompensa", 16, 2115, "Recompensa de fantasía", "Fantasy reward", "Recompensa de fantasia", "Récompense fantastique")
    };
    /**
     * A null or unknown id fails every equals check and returns DEFAULT. For example, "marimba" is
     * returned as is, while "" gives "subida-nivel".
     */
    static String normalize(String id) {
        for (Sample sample : ALL) if (sample.id.equals(id)) return id;
        return DEFAULT;
    }
    /**
     * normalize() always returns an id listed in ALL as long as DEFAULT is listed, so the loop
     * finds a match before the AssertionError is reached.
     */
    static Sample sample(String id) {
        id = normalize(id);
        for (Sample sample : ALL) if (sample.id.equals(id)) return sample;
        throw new AssertionError();
    }
}
