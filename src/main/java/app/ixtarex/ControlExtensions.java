/*
 * Serializes seven capability-gated fields into a string where each field is preceded by a space.
 * Each field is paired by index with a flag bit and a neutral fallback, and the output is trimmed
 * after the highest set bit unless complete is requested.
 */
package app.ixtarex;

/**
 * Builds the CONTROL extension tail.
 *
 * <p>Fields whose capability bit is not set are written as neutral values. The tail
 * ends at the last set capability unless a complete tail is requested.
 */
final class ControlExtensions {
    private static final long[] CAPABILITIES = {
            128L,
            256L,
            512L,
            2048L,
            4096L,
            131072L,
            262144L
    };
    private static final String[] NEUTRAL = {"0", "1", "0", "-,0", "0", "3,-,0,0", "0"};

    static String wire(long flags, String... fields) {
        return wire(flags, false, fields);
    }

    /** With {@code complete} set, every field is written regardless of the flags. */
    static String wire(long flags, boolean complete, String... fields) {
        if (fields.length != CAPABILITIES.length) {
            throw new IllegalArgumentException("CONTROL extension fields");
        }
        int length = 0;
        for (int index = 0; index < CAPABILITIES.length; index++) {
            // The length becomes one past the highest set capability; for example, flags 512 alone
            // give length 3 and write " 0 1 " followed by fields[2].
            if ((flags & CAPABILITIES[index]) != 0L) length = index + 1;
        }
        if (complete) length = CAPABILITIES.length;
        StringBuilder wire = new StringBuilder();
        // With no flags set and complete false, the result is an empty string.
        for (int index = 0; index < length; index++) {
            wire.append(' ').append((flags & CAPABILITIES[index]) != 0L
                    ? fields[index] : NEUTRAL[index]);
        }
        return wire.toString();
    }

    private ControlExtensions() {}
}
