/*
 * Loads the native license library once, when the class is first used, and exposes whether that
 * worked as READY; the verify methods are native, so calling them when READY is false throws
 * UnsatisfiedLinkError.
 */
package app.ixtarex;

final class NativeLicense {
    static final boolean READY = available();
    private static boolean available() {
        // A missing or incompatible library raises a LinkageError, which turns into READY being
        // false instead of a crash.
        try { System.loadLibrary("ixtarex_license"); return true; }
        catch (LinkageError e) { return false; }
    }
    static native long verify(String t, String pk, long now);
    static native long verifyPrivate(String t, String sk, long now);
}
