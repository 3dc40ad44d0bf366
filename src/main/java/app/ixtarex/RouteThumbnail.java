/*
 * Draws a fixed thumbnail of a route from a copy of its points, adding the first point again at
 * the end when the mode is RouteWalker.LOOP so the ring closes. At draw
 * time it projects points onto a flat plane, with longitude measured from the first point and
 * scaled by the cosine of its latitude. It then fits the bounding box into the view inside a
 * padding, using one scale for both axes. Last it paints a rounded background, the line, a start
 * dot and an end dot.
 */
package app.ixtarex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.List;

final class RouteThumbnail extends View {
    private final List<double[]> points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    RouteThumbnail(Context context, RoutePath path, int mode) {
        super(context);
        points = RouteEditModel.copy(path.points);
        if (mode == RouteWalker.LOOP) points.add(points.get(0));
        setContentDescription(UiStrings.t("Miniatura del recorrido"));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With fewer than two points nothing is drawn, not even the background.
        if (points.size() < 2) return;
        float padding = 14 * getResources().getDisplayMetrics().density;
        double longitude = points.get(0)[1], latitude = points.get(0)[0];
        // Shrinks longitude to match latitude at this latitude: at 60° one degree east counts as
        // half a degree north.
        double zoneScale = Math.cos(Math.toRadians(latitude));
        double screenWidth = getWidth(), screenHeight = getHeight(), minimumX = 1e9, maximumX = -1e9, minimumLatitude = 1e9, maximumLatitude = -1e9;
        for (double[] point : points) {
            double x = RouteJourneyPolicy.delta(longitude, point[1]) * zoneScale, y = point[0];
            minimumX = Math.min(minimumX, x); maximumX = Math.max(maximumX, x); minimumLatitude = Math.min(minimumLatitude, y); maximumLatitude = Math.max(maximumLatitude, y);
        }
        // The 1e-6 floor keeps a route running straight north or straight east from dividing by
        // zero.
        double width = Math.max(1e-6, maximumX - minimumX), height = Math.max(1e-6, maximumLatitude - minimumLatitude);
        // The smaller of the two scales keeps the aspect ratio: at density 1 a 300×200 view leaves
        // 272×172, and a box 0.01 wide and 0.005 high gives min(27200, 34400) = 27200.
        double scale = Math.min((screenWidth - padding * 2) / width, (screenHeight - padding * 2) / height);
        Path drawPath = new Path();
        float startX = 0, startY = 0, endX = 0, endY = 0;
        for (int index = 0; index < points.size(); index++) {
            double x = RouteJourneyPolicy.delta(longitude, points.get(index)[1]) * zoneScale;
            endX = (float) (screenWidth / 2 + (x - (minimumX + maximumX) / 2) * scale);
            // Latitude is subtracted because screen y grows downward while latitude grows north.
            endY = (float) (screenHeight / 2 - (points.get(index)[0] - (minimumLatitude + maximumLatitude) / 2) * scale);
            if (index == 0) { drawPath.moveTo(endX, endY); startX = endX; startY = endY; } else drawPath.lineTo(endX, endY);
        }
        paint.setColor(0xff112536); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 18, 18, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(0xff5fe0b7); canvas.drawPath(drawPath, paint);
        // The start dot reuses the line colour and is slightly larger than the end dot.
        paint.setStyle(Paint.Style.FILL); canvas.drawCircle(startX, startY, getResources().getDisplayMetrics().density * 6, paint);
        paint.setColor(0xffb7a8ff); canvas.drawCircle(endX, endY, getResources().getDisplayMetrics().density * 5, paint);
    }
}
