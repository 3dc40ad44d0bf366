/*
 * Pure checks for a route menu. sameOrigin needs a known, non-empty API owner that equals the map
 * owner. accepted also needs API approval, a null origin owner and no map selection.
 */
package app.ixtarex;

final class RouteMenuPolicy {
    static boolean sameOrigin(boolean approving, boolean ownerKnown,
            String apiOwner, String mapOwner) {
        return approving && ownerKnown && apiOwner != null && !apiOwner.isEmpty()
            && apiOwner.equals(mapOwner);
    }

    static boolean accepted(boolean apiApproval, String originOwner,
            boolean sameOrigin, boolean mapSelection) {
        return apiApproval && originOwner == null && sameOrigin && !mapSelection;
    }
}
