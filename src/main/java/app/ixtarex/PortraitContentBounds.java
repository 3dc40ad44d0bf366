/*
 * Finds the bounding box of the visible pixels in a small ARGB image.
 */
package app.ixtarex;

final class PortraitContentBounds {
    /** Returns {left, top, rightExclusive, bottomExclusive} or null when empty. */
    static int[] find(int[] pixels, int width, int height) {
        // Rejects sizes over 192 on either side and arrays whose length does not match width times
        // height.
        if (pixels == null || width < 1 || height < 1 || width > 192 || height > 192
                || pixels.length != width * height) return null;
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                // Alpha below 32 counts as empty.
                if ((pixels[row + x] >>> 24) < 32) continue;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
            }
        }
        // Example: if only pixel (3,5) is visible, the result is {3,5,4,6}. With no visible pixel,
        // right stays -1 and null is returned.
        return right < left || bottom < top ? null
                : new int[]{left, top, right + 1, bottom + 1};
    }
}
