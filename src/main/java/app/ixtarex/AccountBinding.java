/*
 * Checks that a provider identifier is bound to the account a request is made for: the expected
 * and the actual account must be the same non-empty value, the identifier non-empty and the link
 * authorized. Any mismatch throws IllegalArgumentException with a message for the user, so nothing
 * is sent or moved for another account.
 */
package app.ixtarex;

final class AccountBinding {
    static void require(String expected, String actual, String id, boolean authorized) {
        if (expected == null || expected.isEmpty() || !expected.equals(actual)) {
            throw new IllegalArgumentException(
                    UiStrings.t("La cuenta del juego cambió. Espera a que se actualice el feed."));
        }
        if (id == null || id.isEmpty() || !authorized) {
            throw new IllegalArgumentException(UiStrings.t("El ID vinculado no está autorizado para esta cuenta."));
        }
    }
}
