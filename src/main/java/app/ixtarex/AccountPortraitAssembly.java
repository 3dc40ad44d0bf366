/*
 * Reassembles a portrait from base64 chunks, one transfer at a time, tied to a key, session epoch,
 * generation and serial. Chunk 0 starts a transfer, and each later chunk must match that header
 * and arrive in index order. accept returns the joined base64 after the last chunk and null
 * otherwise; any invalid or out-of-order chunk resets everything.
 */
package app.ixtarex;

/** Reassembles a base64 account portrait sent in numbered chunks. */
final class AccountPortraitAssembly {
    /**
     * Every chunk except the last must be exactly this long and carry no padding.
     */
    static final int CHUNK = 1024;
    /**
     * Equals 128 full chunks, the largest total that accept allows.
     */
    static final int MAX_CHARS = 131072;

    private String owner = "";
    private long epoch;
    private long generation;
    private long serial;
    private int pages;
    private int next;
    private long started;
    private final StringBuilder data = new StringBuilder();

    void clear() {
        owner = "";
        data.setLength(0);
        next = 0;
        pages = 0;
    }

    String accept(String key, long sessionEpoch, long sessionGeneration,
                  long portraitSerial, int index, int total, String base64,
                  long now) {
        if (key == null || key.isEmpty() || sessionEpoch <= 0L || sessionGeneration <= 0L
                || portraitSerial <= 0L || total < 1 || total > 128 || index < 0
                || index >= total || base64 == null || base64.isEmpty()
                || base64.length() > CHUNK
                || !base64.matches("[A-Za-z0-9+/]*={0,2}")
                || (index < total - 1 && (base64.length() != CHUNK
                || base64.indexOf('=') >= 0))) {
            clear();
            return null;
        }
        if (index == 0) {
            clear();
            owner = key;
            epoch = sessionEpoch;
            generation = sessionGeneration;
            serial = portraitSerial;
            pages = total;
            started = now;
        }
        // Also rejects a transfer once now is more than 120000 past the first chunk's now, or if
        // now goes backwards.
        if (!owner.equals(key) || epoch != sessionEpoch || generation != sessionGeneration
                || serial != portraitSerial || pages != total || next != index
                || now < started || now - started > 120000L
                || data.length() + base64.length() > MAX_CHARS) {
            clear();
            return null;
        }
        data.append(base64);
        next++;
        if (next < pages) return null;
        String completed = data.toString();
        clear();
        // Base64 length must be a multiple of 4; for example, 1024 plus 1023 gives 2047, and 2047
        // & 3 = 3, so null is returned.
        return (completed.length() & 3) == 0 ? completed : null;
    }
}
