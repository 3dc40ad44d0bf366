/*
 * Stand-in for the MapLibre Android renderer API (org.maplibre.android), used to build and run the
 * app under Robolectric on the JVM, where the native renderer cannot load. Not the real library;
 * it keeps sources, layers and camera state and draws nothing.
 */
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain FrameLayout holding one MapLibreMap. getMapAsync hands the map over on the main looper.
 * Between onStart and onStop every change of camera or style is reported as one complete frame to
 * the frame listeners. A tap becomes a map click at the tapped coordinate; a drag pans the camera
 * and ends with camera idle. Nothing is fetched, so the load-failure listeners are only kept.
 */
public class MapView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MapLibreMap map;
    private final List<OnDidFailLoadingMapListener> failListeners = new ArrayList<>();
    private final List<OnDidFinishRenderingFrameListener> frameListeners = new ArrayList<>();
    private final int touchSlop;
    private boolean started, destroyed, panning;
    private float downX, downY, lastX, lastY;

    public MapView(Context context, MapLibreMapOptions options) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        map = new MapLibreMap(this, main);
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onStart() {
        started = true;
        map.invalidate();
    }

    public void onResume() {}

    public void onPause() {}

    public void onStop() { started = false; }

    public void onDestroy() { destroyed = true; }

    public void getMapAsync(OnMapReadyCallback callback) {
        main.post(() -> { if (!destroyed) callback.onMapReady(map); });
    }

    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) {
        failListeners.add(listener);
    }

    public void addOnDidFinishRenderingFrameListener(OnDidFinishRenderingFrameListener listener) {
        frameListeners.add(listener);
    }

    boolean isDestroyed() { return destroyed; }

    void frame(boolean fully) {
        if (!started || destroyed) return;
        for (OnDidFinishRenderingFrameListener listener : new ArrayList<>(frameListeners))
            listener.onDidFinishRenderingFrame(fully, 0, 0);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (destroyed) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x; downY = lastY = y; panning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!panning && Math.hypot(x - downX, y - downY) > touchSlop) panning = true;
                if (panning) map.panBy(x - lastX, y - lastY);
                lastX = x; lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (panning) map.cameraMoved(); else map.click(new PointF(x, y));
                panning = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (panning) map.cameraMoved();
                panning = false;
                break;
        }
        return true;
    }

    public interface OnDidFailLoadingMapListener {
        void onDidFailLoadingMap(String errorMessage);
    }

    public interface OnDidFinishRenderingFrameListener {
        void onDidFinishRenderingFrame(boolean fully, double frameEncodingTime, double frameRenderingTime);
    }
}
