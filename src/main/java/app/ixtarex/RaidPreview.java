/*
 * Turns one comma-separated raid record into checked fields and builds the Spanish display lines
 * for a raid boss card. parse checks the raw length and the field count. The constructor bounds
 * each number and decodes the three hex move names. The formatting methods read only those final
 * fields, so any instance that exists has already passed every check. Type and weather codes index
 * the constant name tables, and both type masks use the same indices.
 */
package app.ixtarex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class RaidPreview {
    /**
     * Index 0 is the empty "no value" slot, so codes 1 to 18 map straight to names and mask bit i
     * means TYPES[i].
     */
    private static final String[] TYPES = {"", "Normal", "Lucha", "Volador", "Veneno", "Tierra", "Roca", "Bicho", "Fantasma", "Acero", "Fuego", "Agua", "Planta", "Eléctrico", "Psíquico", "Hielo", "Dragón", "Siniestro", "Hada"};
    private static final String[] WEATHER = {"", "Despejado", "Lluvioso", "Parcialmente nublado", "Nublado", "Ventoso", "Nevando", "Niebla"};
    private static final String[] WEATHER_SYMBOLS = {"", "☀️", "🌧️", "⛅", "☁️", "💨", "❄️", "🌫️"};

    /**
     * The raw record is kept whole so the overlay can compare it and tell when any field changed.
     */
    final String wire;
    final int species, cp, type1, type2, weather, level, flags;
    // Bit masks over TYPES indices; a type set in both masks is a double weakness.
    final int weak, strong;
    final String fast, charged, charged2;

    private RaidPreview(String wire, String[] f) throws IOException {
        this.wire = wire;
        species = parseInRange(f[0], 1, 100_000);
        cp = parseInRange(f[1], 0, 2_000_000);
        type1 = parseInRange(f[2], 0, 18);
        type2 = parseInRange(f[3], 0, 18);
        // -1 is accepted here but, like 0, shows no weather in weather() and weatherSymbol().
        weather = parseInRange(f[4], -1, 7);
        level = parseInRange(f[5], Integer.MIN_VALUE, Integer.MAX_VALUE);
        flags = parseInRange(f[6], 0, 7);
        // 0x7FFFE allows only bits 1 to 18. The check below also requires every strong bit to
        // appear in weak, because strong marks the doubled part of a weakness.
        weak = parseInRange(f[7], 0, 0x7FFFE);
        strong = parseInRange(f[8], 0, 0x7FFFE);
        if ((strong & ~weak) != 0 || (weak & 1) != 0 || (strong & 1) != 0) throw new IOException("Invalid raid types");
        fast = decode(f[9]);
        charged = decode(f[10]);
        charged2 = decode(f[11]);
    }

    static RaidPreview parse(String raw) throws IOException {
        // A "-" record means no raid and yields null rather than an error.
        if ("-".equals(raw)) return null;
        if (raw.length() > 760) throw new IOException("Invalid raid preview");
        // Limit -1 keeps trailing empty fields, so a record ending in commas still counts 12
        // fields and then fails in decode instead of being shortened.
        String[] f = raw.split(",", -1);
        if (f.length != 12) throw new IOException("Invalid raid preview");
        return new RaidPreview(raw, f);
    }

    private static int parseInRange(String s, int min, int max) throws IOException {
        return (int) CaptureProtocol.number(s, min, max);
    }

    private static String decode(String hex) throws IOException {
        if ("-".equals(hex)) return "";
        // Needs an even count of up to 192 lowercase hex digits, so at most 96 bytes. A "-" stands
        // for a missing move and becomes empty.
        if (hex.isEmpty() || hex.length() > 192 || (hex.length() & 1) != 0 || !hex.matches("[0-9a-f]+"))
            throw new IOException("Invalid raid text");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        // REPORT makes malformed UTF-8 throw a CharacterCodingException, which is an IOException,
        // instead of being replaced.
        String value = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        // Rejecting control characters keeps line breaks and similar characters out of the card
        // text.
        for (int i = 0; i < value.length(); i++)
            if (Character.isISOControl(value.charAt(i))) throw new IOException("Invalid raid text");
        return value;
    }

    String kind() {
        // Level appears only for 1 to 10, and flag 4 wins over flag 2. So flags 6 gives " ·
        // Primigenio" and flags 3 gives " · Oscuro · Mega".
        return "JEFE DE INCURSIÓN"
                + (level > 0 && level <= 10 ? " · Nivel " + level : "")
                + ((flags & 1) != 0 ? " · Oscuro" : "")
                + ((flags & 4) != 0 ? " · Primigenio" : (flags & 2) != 0 ? " · Mega" : "");
    }

    String types() {
        if (type1 == 0) return "Tipos: no informados";
        // The second type is omitted when it is 0 or the same as the first.
        return TYPES[type1] + (type2 > 0 && type2 != type1 ? " · " + TYPES[type2] : "");
    }

    String weather() {
        return weather > 0 ? "Potenciado · " + WEATHER[weather] : "";
    }

    String weatherSymbol() {
        return weather > 0 ? WEATHER_SYMBOLS[weather] : "";
    }

    String weaknesses() {
        List<String> out = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++)
            for (int i = 1; i < TYPES.length; i++) {
                int bit = 1 << i;
                // Pass 0 lists types set in both masks and pass 1 those set only in weak, so
                // doubles come first. For example, weak 0xC00 with strong 0x800 gives "Débil a:
                // Agua ×2,56 · Fuego ×1,6".
                if ((weak & bit) != 0 && (strong & bit) != 0 == (pass == 0))
                    out.add(TYPES[i] + (pass == 0 ? " ×2,56" : " ×1,6"));
            }
        return out.isEmpty() ? "" : "Débil a: " + String.join(" · ", out);
    }

    String moves() {
        List<String> out = new ArrayList<>();
        if (!fast.isEmpty()) out.add(fast + " (rápido)");
        if (!charged.isEmpty()) out.add(charged);
        // A second charged move equal to the first is shown once.
        if (!charged2.isEmpty() && !charged2.equals(charged)) out.add(charged2);
        return out.isEmpty() ? "Movimientos del jefe: aún no informados"
                : "Ataques del jefe: " + String.join(" · ", out);
    }
}
