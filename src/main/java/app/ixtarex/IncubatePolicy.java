/*
 * Zeroes the mask unless both enabled and allWaters are set. Otherwise it keeps only bit 16 when
 * saveSuper is set, or all five low bits.
 */
package app.ixtarex;

/** Masks the stored incubation flags before they are sent. */
final class IncubatePolicy {
    static int wire(int stored, boolean enabled, boolean allWaters, boolean saveSuper) {
        if (!enabled || !allWaters) return 0;
        return stored & (saveSuper ? 16 : 31);
    }
}
