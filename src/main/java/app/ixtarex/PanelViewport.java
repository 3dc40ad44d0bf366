/*
 * Rebuilds a panel's content without losing the scroll position of the ScrollView that holds it.
 * rebuild reads the host's offset, runs the builder and puts the offset back once the new content
 * has been laid out (ScrollView.scrollTo clamps it to the new height). Only the newest request
 * restores: a later rebuild or cancel() drops the pending one, so a page switch or a detach never
 * receives a stale offset. host and afterLayout are the shared helpers the panels use for their
 * own scroll handling.
 */
package app.ixtarex;

import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/** Scroll-preserving rebuilds for panels inside a ScrollView. */
final class PanelViewport {
    /** Bumped by every rebuild and cancel; a restore runs only while its number is current. */
    private int generation;

    void rebuild(View owner, Runnable build) {
        int request = ++generation;
        ScrollView host = host(owner);
        int offset = host == null ? 0 : host.getScrollY();
        build.run();
        if (host == null || offset == 0) return;
        afterLayout(owner, () -> {
            // Dropped when cancelled or superseded, or when the owner moved to another ScrollView.
            if (request == generation && host == host(owner)) host.scrollTo(0, offset);
        });
    }

    void cancel() {
        generation++;
    }

    /** Nearest ScrollView ancestor, or null (also while the view has no parent). */
    static ScrollView host(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent())
            if (parent instanceof ScrollView) return (ScrollView) parent;
        return null;
    }

    /**
     * Runs r once, after the next layout pass of the view's tree. A layout is requested so the
     * pass happens even when nothing else changed; before attachment the listener waits for the
     * first layout after attach.
     */
    static void afterLayout(View view, Runnable r) {
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                ViewTreeObserver current = view.getViewTreeObserver();
                if (current.isAlive()) current.removeOnGlobalLayoutListener(this);
                r.run();
            }
        });
        view.requestLayout();
    }
}
