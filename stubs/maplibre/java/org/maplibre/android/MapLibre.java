/*
 * Stand-in for the MapLibre Android renderer API (org.maplibre.android), used to build and run the
 * app under Robolectric on the JVM, where the native renderer cannot load. Not the real library;
 * it keeps sources, layers and camera state and draws nothing.
 */
package org.maplibre.android;

import android.content.Context;

/** Process-wide initialisation; keeps the application context. */
public final class MapLibre {
    private static MapLibre instance;
    private final Context context;

    private MapLibre(Context context) { this.context = context; }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre(context.getApplicationContext());
        return instance;
    }
}
