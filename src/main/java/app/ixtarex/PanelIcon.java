/*
 * A Drawable that renders one of fifty fixed outline glyphs, chosen by an integer kind, plus a
 * fallback, all with one stroked Paint that the constructor configures once. draw maps the current
 * bounds onto a 24-unit grid and issues that glyph's lines, arcs, circles and paths in grid
 * coordinates, then undoes the mapping. setAlpha and setColorFilter change that shared paint, so
 * they affect every later draw. The intrinsic size stays at the constructor's size even when
 * bounds are changed later to rescale the glyph.
 */
package app.ixtarex;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Tiny stroke icons drawn on a 24×24 grid, scaled to the drawable's bounds. */
final class PanelIcon extends Drawable {
    /**
     * kind is read only by the switch in draw, and size only feeds the initial bounds and the
     * intrinsic width and height; neither can change after construction.
     */
    private final int kind, size;
    /**
     * A single Paint serves every shape of every glyph, and anti-aliasing smooths the many
     * diagonal strokes and arcs.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * kind is not range-checked here, because any value without a case falls to the default branch
     * in draw.
     */
    PanelIcon(int kind, int size, int color) {
        this.kind = kind; this.size = size;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units, since draw scales the canvas before stroking; at bounds of
        // 48 the scale is 2, so the stroke is about 3.4 pixels wide.
        paint.setStrokeWidth(1.7f);
        // Round caps and joins give rounded ends to open lines and soft corners to closed paths.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Default bounds are a size-by-size square at the origin; a later setBounds call replaces
        // them and rescales the glyph.
        setBounds(0, 0, size, size);
    }

    private void line(Canvas g, float x1, float y1, float x2, float y2) {
        g.drawLine(x1, y1, x2, y2, paint);
    }

    @Override public void draw(Canvas g) {
        // The save here pairs with the restore at the end, so the translate and scale never leak
        // into the caller's canvas; no branch may return early.
        g.save();
        g.translate(getBounds().left, getBounds().top);
        // The factors are independent, so non-square bounds stretch circles into ellipses. For
        // bounds of 48 by 48, grid point (12,12) lands 24 pixels right and down from the bounds'
        // top-left corner.
        g.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // Each kind draws one glyph; unknown kinds fall back to a back chevron.
        switch (kind) {
            case 0 -> {
                Path p = new Path();
                // A closed eight-point zigzag outline, with the two vertical strokes below running
                // down from its inner top corners.
                p.moveTo(3,5); p.lineTo(9,3); p.lineTo(15,5); p.lineTo(21,3);
                p.lineTo(21,19); p.lineTo(15,21); p.lineTo(9,19); p.lineTo(3,21); p.close();
                g.drawPath(p,paint); line(g,9,3,9,19); line(g,15,5,15,21);
            }
            case 1 -> {
                g.drawCircle(12, 12, 9, paint);
                g.drawCircle(12, 12, 5, paint);
                line(g,12,12,18,6);
                g.drawCircle(8,15,1,paint);
            }
            case 2 -> {
                line(g,4,6,20,6); line(g,7,12,17,12); line(g,10,18,14,18);
            }
            case 3 -> {
                g.drawCircle(12,12,9,paint); line(g,12,6,12,12); line(g,12,12,16,14);
            }
            case 4 -> {
                // Rows sit at y 5, 12 and 19, and the circle is at x 8 except in the middle row,
                // where it is at 15. Each line stops 2 units from the circle centre, so it meets
                // the radius-2 circle's edge instead of crossing it.
                for (int i = 0; i < 3; i++) {
                    int y = 5 + i * 7;
                    float cx = i == 1 ? 15 : 8;
                    line(g, 3, y, cx - 2, y); line(g, cx + 2, y, 21, y);
                    g.drawCircle(cx, y, 2, paint);
                }
            }
            case 5 -> {
                // Android arc angles run clockwise from 3 o'clock in degrees. Starting at 155 and
                // sweeping 230 ends at 385, which is 25, so the only gap in this circle centred on
                // (12,13) is at the bottom.
                g.drawArc(3, 4, 21, 22, 155, 230, false, paint);
                line(g,12,13,17,7); g.drawCircle(12,13,2,paint); line(g,6,17,18,17);
            }
            case 6 -> {
                Path p = new Path();
                // The middle cubic has control points at y -1, but at t = 0.5 the curve reaches
                // 0.125·9 + 0.75·(-1) + 0.125·9 = 1.5, so the outline stays inside the grid.
                p.moveTo(12,22); p.cubicTo(8,17,4,13,4,9); p.cubicTo(4,-1,20,-1,20,9); p.cubicTo(20,13,16,17,12,22);
                g.drawPath(p, paint); g.drawCircle(12,9,3,paint);
            }
            case 7 -> { line(g,6,6,18,18); line(g,18,6,6,18); }
            case 8 -> {
                Path p = new Path();
                p.moveTo(14,2); p.lineTo(4,14); p.lineTo(11,14); p.lineTo(10,22);
                p.lineTo(20,10); p.lineTo(13,10); p.close();
                g.drawPath(p, paint);
            }
            case 9 -> {
                // The side ticks run from the outer ring edge at 3 and 21 to the inner radius-4
                // circle's edge at 8 and 16.
                g.drawCircle(12,12,9,paint); line(g,3,12,8,12); line(g,16,12,21,12);
                g.drawCircle(12,12,4,paint); g.drawCircle(12,12,1,paint);
            }
            case 10 -> {
                // Sweeping 270 from 45 leaves a 90-degree gap on the right of the circle centred
                // on (9,13). The short line ends at x 7, the edge of the radius-2 circle.
                g.drawArc(3,7,15,19,45,270,false,paint); line(g,3,13,7,13); g.drawCircle(9,13,2,paint);
                line(g,12,5,21,5); line(g,17,1,21,5); line(g,17,9,21,5);
            }
            case 11 -> {
                g.drawCircle(12,8,5,paint); line(g,12,13,12,21); line(g,8,21,16,21);
                // This arc starts at 185 and sweeps 120 over the top of the oval centred on
                // (12,10). The two short strokes that follow form a corner at (21,6).
                g.drawArc(2,1,22,19,185,120,false,paint);
                line(g,19,2,21,6); line(g,17,6,21,6);
            }
            case 12 -> {
                line(g,3,3,3,21); line(g,3,21,22,21);
                line(g,7,17,7,12); line(g,12,17,12,7); line(g,17,17,17,3);
            }
            case 13 -> {
                for (int i = 0; i < 3; i++) {
                    // The ternary gives centres (7,7), (17,7) and (12,16); 7 + i·10 is evaluated
                    // only for i 0 and 1.
                    float cx = i == 2 ? 12 : 7 + i * 10, cy = i == 2 ? 16 : 7;
                    Path p = new Path();
                    for (int k = 0; k < 6; k++) {
                        // Six vertices at 60-degree steps with radius 5. The first one sits at
                        // angle 0, directly right of the centre, so each hexagon has flat top and
                        // bottom edges.
                        float ang = (float)(k * (Math.PI / 3));
                        float x = cx + 5f * (float)Math.cos(ang), y = cy + 5f * (float)Math.sin(ang);
                        if (k == 0) p.moveTo(x,y); else p.lineTo(x,y);
                    }
                    p.close(); g.drawPath(p, paint);
                }
            }
            case 14 -> {
                // Sweeping 180 from 180 traces the upper half of the lower oval, and sweeping from
                // -90 traces right-hand halves or quarters for the two side arcs.
                g.drawCircle(9,7,4,paint); g.drawArc(2,13,16,25,180,180,false,paint);
                g.drawArc(14,3,22,11,-90,180,false,paint); g.drawArc(15,13,23,23,-90,90,false,paint);
            }
            case 15 -> {
                Path p = new Path(); p.moveTo(3,8); p.lineTo(12,3); p.lineTo(21,8); p.close();
                g.drawPath(p,paint);
                line(g,5,11,5,18); line(g,12,11,12,18); line(g,19,11,19,18); line(g,3,21,21,21);
            }
            case 16 -> {
                g.drawRoundRect(5,4,20,22,2,2,paint); g.drawRoundRect(9,2,16,6,1,1,paint);
                line(g,8,11,10,13); line(g,10,13,14,9); line(g,8,17,10,19); line(g,10,19,14,15);
                line(g,16,12,18,12); line(g,16,18,18,18);
            }
            case 17 -> {
                g.drawRoundRect(3,3,21,21,5,5,paint); line(g,12,7,12,17); line(g,7,12,17,12);
            }
            case 18 -> {
                g.drawRoundRect(4,10,20,21,2,2,paint); g.drawRoundRect(3,7,21,10,1,1,paint);
                // The two 180-degree arcs are the left half of one oval and the right half of the
                // other, and they meet on the divider at x 12.
                line(g,12,7,12,21); g.drawArc(7,3,12,8,90,180,false,paint); g.drawArc(12,3,17,8,-90,180,false,paint);
            }
            case 19 -> {
                // Four cubics mirrored about x 12 meet at the dip (12,9) and the point (12,20).
                Path p = new Path(); p.moveTo(12,20); p.cubicTo(3,14,3,6,8,6); p.cubicTo(10,6,11.5f,7.5f,12,9);
                p.cubicTo(12.5f,7.5f,14,6,16,6); p.cubicTo(21,6,21,14,12,20); p.close();
                g.drawPath(p,paint);
            }
            case 20 -> {
                line(g,7,20,7,10); line(g,12,20,12,5); line(g,17,20,17,13);
                g.drawCircle(7,8,2,paint); g.drawCircle(12,4,2,paint); g.drawCircle(17,11,2,paint);
            }
            case 21 -> {
                // The path is left open, so the S-curve is stroked without a closing edge back to
                // its start.
                Path p = new Path(); p.moveTo(5,19); p.cubicTo(5,12,12,15,12,10); p.cubicTo(12,5,19,8,19,4);
                g.drawPath(p,paint); g.drawCircle(5,20,1.8f,paint); line(g,17,2,21,2); line(g,17,2,17,6);
            }
            case 22 -> {
                g.drawCircle(12,14,7,paint); line(g,12,7,12,3); g.drawArc(12,2,19,8,180,180,false,paint);
            }
            case 23 -> {
                // At 45 degrees the circle's edge is at 10.5 + 6.5/√2 ≈ 15.1, so the diagonal
                // stroke starts just outside the ring.
                g.drawCircle(10.5f,10.5f,6.5f,paint); line(g,15.5f,15.5f,20.5f,20.5f);
            }
            case 24 -> {
                Path top = new Path(); top.moveTo(12,3); top.lineTo(21,8); top.lineTo(12,13); top.lineTo(3,8); top.close();
                g.drawPath(top,paint);
                // The two lower V strokes are never closed, so they render as open chevrons under
                // the closed diamond.
                Path mid = new Path(); mid.moveTo(3,12.5f); mid.lineTo(12,17.5f); mid.lineTo(21,12.5f);
                g.drawPath(mid,paint);
                Path low = new Path(); low.moveTo(3,17); low.lineTo(12,22); low.lineTo(21,17);
                g.drawPath(low,paint);
            }
            case 25 -> {
                Path p = new Path();
                for (int k = 0; k < 10; k++) {
                    double ang = k * Math.PI / 5 + Math.PI / 2;
                    // Even k gives outer tips at radius 9.5 and odd k gives inner notches at 4.2.
                    // The angle starts at 90 degrees and y is subtracted, so k = 0 lands straight
                    // up at (12,3.5).
                    double r = (k % 2 == 0) ? 9.5f : 4.2f;
                    float x = (float)(12 + r * Math.cos(ang)), y = (float)(13 - r * Math.sin(ang));
                    if (k == 0) p.moveTo(x,y); else p.lineTo(x,y);
                }
                p.close(); g.drawPath(p,paint);
            }
            case 26 -> {
                g.drawCircle(12,12,7,paint); g.drawCircle(12,12,2.2f,paint);
                // The ticks end at 5 and 19, exactly on the radius-7 ring, while in the next
                // branch the ticks cross the radius-8 ring by 2 units.
                line(g,12,2,12,5); line(g,12,19,12,22); line(g,2,12,5,12); line(g,19,12,22,12);
            }
            case 27 -> {
                g.drawCircle(12,12,8,paint); g.drawCircle(12,12,3,paint);
                line(g,12,1,12,6); line(g,12,18,12,23); line(g,1,12,6,12); line(g,18,12,23,12);
            }
            case 28 -> {
                g.drawCircle(12,12,9.5f,paint);
                line(g,7.5f,12,12,7.5f); line(g,12,7.5f,16.5f,12);
                line(g,7.5f,16.5f,12,12); line(g,12,12,16.5f,16.5f);
            }
            case 29 -> {
                Path p = new Path();
                p.moveTo(12,2.5f); p.lineTo(20,5.5f); p.lineTo(20,11);
                p.cubicTo(20,16,16.5f,19.5f,12,21.5f);
                p.cubicTo(7.5f,19.5f,4,16,4,11); p.lineTo(4,5.5f); p.close();
                g.drawPath(p,paint); line(g,12,7,12,17);
            }
            case 30 -> {
                Path p = new Path();
                p.moveTo(6,17); p.lineTo(6,11); p.cubicTo(6,7,8.5f,4.5f,12,4.5f);
                p.cubicTo(15.5f,4.5f,18,7,18,11); p.lineTo(18,17); g.drawPath(p,paint);
                // The dome path is open at its base, and a 0-to-180 sweep draws the lower half of
                // the small circle beneath the base line.
                line(g,4,17,20,17); g.drawArc(10,18,14,22,0,180,false,paint); line(g,12,2.5f,12,4.5f);
            }
            case 31 -> {
                for (int i = 0; i < 3; i++) {
                    float y = 6 + i * 6; g.drawCircle(5,y,1.3f,paint); line(g,9,y,20,y);
                }
            }
            case 32 -> {
                Path p = new Path();
                p.moveTo(2,12); p.cubicTo(6,5,18,5,22,12); p.cubicTo(18,19,6,19,2,12); p.close();
                g.drawPath(p,paint); g.drawCircle(12,12,3.5f,paint);
            }
            case 33 -> {
                line(g,6,3,18,3); line(g,6,21,18,21);
                Path p = new Path();
                p.moveTo(7,3); p.cubicTo(7,9,17,9,17,15); p.lineTo(17,21);
                // The second moveTo starts a new contour in the same Path, so two crossing curves
                // are stroked by one drawPath call.
                p.moveTo(17,3); p.cubicTo(17,9,7,9,7,15); p.lineTo(7,21);
                g.drawPath(p,paint);
            }
            case 34 -> {
                Path p = new Path();
                p.moveTo(12,2.5f); p.cubicTo(7,2.5f,4.5f,10,4.5f,14);
                p.cubicTo(4.5f,18.5f,8,21.5f,12,21.5f); p.cubicTo(16,21.5f,19.5f,18.5f,19.5f,14);
                p.cubicTo(19.5f,10,17,2.5f,12,2.5f); p.close();
                g.drawPath(p,paint);
                line(g,6,12,9,14); line(g,9,14,12,11.5f); line(g,12,11.5f,15,14); line(g,15,14,18,12);
            }
            case 35 -> {
                g.drawRoundRect(4.5f,7,19.5f,21.5f,3,3,paint);
                g.drawArc(8.5f,2.5f,15.5f,11,180,180,false,paint);
                g.drawRoundRect(8,13,16,18,1.5f,1.5f,paint);
            }
            case 36 -> {
                g.drawRoundRect(7,2,17,22,4,4,paint);
                g.drawCircle(12,7,2.2f,paint); g.drawCircle(12,12,2.2f,paint); g.drawCircle(12,17,2.2f,paint);
            }
            case 37 -> {
                g.drawCircle(6,12,2.6f,paint); g.drawCircle(18,6,2.6f,paint); g.drawCircle(18,18,2.6f,paint);
                // The connectors start 2.6 units from a centre. The direction from (6,12) to
                // (18,6), scaled to 2.6, is (2.32,-1.16), which gives the start point (8.3,10.8).
                line(g,8.3f,10.8f,15.7f,7.2f); line(g,8.3f,13.2f,15.7f,16.8f);
            }
            case 38 -> {
                line(g,5,6,19,6);
                line(g,9,3,15,3);
                g.drawRoundRect(7,6,17,21,2,2,paint);
                line(g,10,10,10,17); line(g,14,10,14,17);
            }
            case 39 -> {
                Path p = new Path();
                // A closed five-point slanted outline, with an inner stroke parallel to its edge
                // from (16,4) to (20,8).
                p.moveTo(4,20); p.lineTo(5,15); p.lineTo(16,4); p.lineTo(20,8); p.lineTo(9,19); p.close();
                g.drawPath(p,paint); line(g,13,7,17,11);
            }
            case 40 -> {
                line(g,12,3,12,15);
                line(g,8,7,12,3); line(g,12,3,16,7);
                line(g,5,12,5,21); line(g,5,21,19,21); line(g,19,21,19,12);
            }
            case 41 -> {
                Path p = new Path();
                p.moveTo(13,2); p.cubicTo(14,8,20,9,20,15); p.cubicTo(20,24,4,24,4,15);
                p.cubicTo(4,11,8,7,9,5); p.cubicTo(9,9,11,10,11,12); p.cubicTo(14,9,15,6,13,2); p.close();
                g.drawPath(p,paint);
                Path core = new Path();
                // This inner curve ends back at (12,13) without close(), so that point gets two
                // round caps instead of a join.
                core.moveTo(12,13); core.cubicTo(9,16,8,18,12,21); core.cubicTo(16,20,16,17,12,13);
                g.drawPath(core,paint);
            }
            case 42 -> {
                // Radius-1 circles stroked 1.7 wide leave a hole of only 0.15, so they read as
                // solid dots in a 2 by 3 grid.
                for (int cx2 = 9; cx2 <= 15; cx2 += 6)
                    for (int cy2 = 6; cy2 <= 18; cy2 += 6) g.drawCircle(cx2,cy2,1,paint);
            }
            case 43 -> {
                g.drawRoundRect(4,4,20,20,3,3,paint);
                g.drawCircle(8,8,1,paint); g.drawCircle(12,12,1,paint); g.drawCircle(16,16,1,paint);
            }
            case 44 -> {
                Path p = new Path(); p.moveTo(7,4); p.lineTo(20,12); p.lineTo(7,20); p.close();
                g.drawPath(p,paint);
            }
            case 45 -> g.drawRoundRect(5,5,19,19,2,2,paint);
            case 46 -> {
                g.drawRoundRect(3,3,21,21,2,2,paint);
                // The y values are 6, 10, 14 and 18, giving four ticks on each side of the square.
                for (int y = 6; y <= 18; y += 4) { line(g,2,y,4,y); line(g,20,y,22,y); }
                line(g,7,12,10,15); line(g,10,15,17,8);
            }
            case 47 -> {
                g.drawArc(6,3,18,16,0,180,false,paint); line(g,6,3,18,3); line(g,6,3,6,9); line(g,18,3,18,9);
                // The 90 and 270 starts draw the left half and the right half of the side ovals.
                g.drawArc(2,4,10,12,90,180,false,paint); g.drawArc(14,4,22,12,270,180,false,paint);
                line(g,12,15,12,20); line(g,7,21,17,21);
            }
            case 48 -> {
                g.drawRoundRect(5,10,19,21,2,2,paint); g.drawArc(8,2,16,16,180,180,false,paint);
                line(g,12,14,12,17);
            }
            case 49 -> {
                // Each row is centre x, centre y and radius. With k = 0.28·radius, the first row
                // gets k = 2.1, a tip at (10,4.5) and an inner point at (12.1,9.9).
                float[][] tris = {{10,12,7.5f},{19,5,3},{19,19,2.5f}};
                for (float[] tri : tris) {
                    float cx = tri[0], cy = tri[1], rr = tri[2], k = rr * 0.28f;
                    Path p = new Path();
                    p.moveTo(cx, cy - rr); p.lineTo(cx + k, cy - k); p.lineTo(cx + rr, cy);
                    p.lineTo(cx + k, cy + k); p.lineTo(cx, cy + rr); p.lineTo(cx - k, cy + k);
                    p.lineTo(cx - rr, cy); p.lineTo(cx - k, cy - k); p.close();
                    g.drawPath(p,paint);
                }
            }
            default -> { line(g,15,5,8,12); line(g,8,12,15,19); }
        }
        g.restore();
    }

    /**
     * No invalidateSelf call is made here, so the new alpha appears on the next draw and replaces
     * the alpha of the constructor's colour.
     */
    @Override public void setAlpha(int a) { paint.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
    /**
     * Always reported as translucent, because the strokes leave most pixels in the bounds
     * untouched.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * This reports the constructor's size even after setBounds has changed the drawn size.
     */
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
}
