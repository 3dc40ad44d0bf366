/*
 * Holds the plain-value checks applied before an update APK is accepted. identity compares the
 * archive's package, version and signers with the installed app and the offer. copy streams bytes
 * while enforcing the declared size and SHA-256. Failures surface as an IOException with a short
 * code.
 */
package app.ixtarex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class UpdateFileVerifier {
    static void identity(String currentPackage, long currentCode, String[] currentSigners,
                         String archivePackage, long archiveCode, String archiveName,
                         String[] archiveSigners, ReleaseOffer offer) throws IOException {
        // The archive must be the same package, strictly newer than the installed app, and carry
        // exactly the offered version code and name.
        if (currentPackage == null || !currentPackage.equals(archivePackage) ||
                archiveCode <= currentCode || archiveCode != offer.code ||
                !offer.name.equals(archiveName))
            throw new IOException("package_version");
        if (!sameSigners(currentSigners, archiveSigners)) throw new IOException("signature");
    }

    /**
     * Compares signers as sets of equal size with no duplicates, nulls or blanks. For example,
     * {"a","b"} against {"b","a"} passes, while {"a","a"} fails because its set has size 1, not 2.
     */
    static boolean sameSigners(String[] installed, String[] archive) {
        if (installed == null || archive == null || installed.length == 0 ||
                installed.length != archive.length) return false;
        Set<String> installedSet = new HashSet<>(Arrays.asList(installed));
        Set<String> archiveSet = new HashSet<>(Arrays.asList(archive));
        if (installedSet.size() != installed.length || archiveSet.size() != archive.length ||
                installedSet.contains(null) || installedSet.contains("") ||
                archiveSet.contains(null) || archiveSet.contains("")) return false;
        return installedSet.equals(archiveSet);
    }

    static void copy(InputStream source, OutputStream target, long expectedSize,
                     String expectedSha256, BooleanSupplier active)
            throws Exception {
        // Size must be 1 byte up to 512 MiB (536,870,912 bytes), and the hash must be 64 lowercase
        // hex digits.
        if (expectedSize <= 0 || expectedSize > 512L * 1024L * 1024L ||
                expectedSha256 == null || !expectedSha256.matches("[0-9a-f]{64}"))
            throw new IOException("metadata");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        for (int read; (read = source.read(buffer)) != -1;) {
            if (!active.getAsBoolean()) throw new InterruptedIOException("cancelled");
            total += read;
            // Stops once past the size, before writing. With expected 100,000, reads of 65,536 and
            // 34,465 give 100,001.
            if (total > expectedSize) throw new IOException("size");
            digest.update(buffer, 0, read);
            target.write(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        // b & 0xff maps negative bytes to 0–255, so -1 becomes ff.
        for (byte b : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        if (!active.getAsBoolean()) throw new InterruptedIOException("cancelled");
        // A stream shorter than expected also fails here.
        if (total != expectedSize || !expectedSha256.equals(actual.toString()))
            throw new IOException("integrity");
    }
}
