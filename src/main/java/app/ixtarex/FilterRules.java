/*
 * Holds the user's encounter filter. The constructor parses and checks the saved settings once,
 * and matches then tests one encounter against them.
 */
package app.ixtarex;

import java.util.HashSet;
import java.util.Set;

public final class FilterRules {
    public final Set<Integer> species = new HashSet<>();
    public final int minIv, minCp;
    public final boolean shinyOnly;
    public final String account;

    /**
     * Blank entries are skipped, so "" allows every species and "1, ,25" gives {1, 25}; duplicates
     * collapse in the set. A non-numeric or out-of-range entry throws. The shiny filter needs a
     * non-blank account, stored trimmed.
     */
    public FilterRules(String species, int minIv, int minCp,
                       boolean shinyOnly, String account) {
        if (minIv < 0 || minIv > 100 || minCp < 0)
            throw new IllegalArgumentException("IV debe estar entre 0 y 100; PC no puede ser negativo.");
        for (String part : species.split(",")) {
            if (part.trim().isEmpty()) continue;
            int id;
            try { id = Integer.parseInt(part.trim()); }
            catch (NumberFormatException ignored) {
                throw new IllegalArgumentException("Escribe números de Pokédex separados por comas.");
            }
            if (id < 1 || id > 10_000)
                throw new IllegalArgumentException("Número de Pokédex fuera de rango.");
            this.species.add(id);
        }
        this.minIv = minIv;
        this.minCp = minCp;
        this.shinyOnly = shinyOnly;
        this.account = account.trim();
        if (shinyOnly && this.account.isEmpty())
            throw new IllegalArgumentException("El filtro shiny requiere el identificador de cuenta del feed.");
    }

    /**
     * Rejects expired rows first. A NaN IV or a -1 CP fails only when that minimum is above zero.
     * Shiny mode needs the flag and an exact match between the trimmed account and the untrimmed
     * row account.
     */
    public boolean matches(int species, double iv, int cp, long expiresAt,
                           long nowSeconds, boolean shinyIsForThisAccount,
                           String rowAccount) {
        if (expiresAt <= nowSeconds) return false;
        if (!this.species.isEmpty() && !this.species.contains(species)) return false;
        if (minIv > 0 && (!Double.isFinite(iv) || iv < minIv)) return false;
        if (minCp > 0 && cp < minCp) return false;
        return !shinyOnly || (shinyIsForThisAccount && account.equals(rowAccount));
    }
}
