/*
 * Draws a route of map-pixel points as dots joined by lines, on a view placed in the tile view,
 * with a text label at each leg's midpoint giving its length, plus bearing and minutes when
 * planning. Every change to the point list goes through redraw, which repaints, rebuilds the
 * labels and reports the total to the distance listener. onTouch turns touches into map points:
 * pressing near a waypoint starts a drag, releasing a drag over the delete view removes that
 * waypoint, and an unmoved tap goes to the add listener or is appended.
 */
package melmelor.magnum.me.il2bosmap.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.qozix.tileview.TileView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import melmelor.magnum.me.il2bosmap.MapActivity;
import melmelor.magnum.me.il2bosmap.views.DeleteView;

/**
 * A route drawn over the map: map points as double[] {x, y}, the start first, with a label on
 * each leg. A tap adds a waypoint, a drag moves one, and a waypoint dropped on the delete view
 * goes; a read-only or non-editable route takes none of these. Distances are in km, a map grid
 * square (squareSize map pixels) being 10 km.
 */
public class RouteOverlay extends View {
    /**
     * When set, an unmoved tap goes here with the index the point would take at the end, and
     * nothing is appended.
     */
    public interface PointAddListener {
        void onPointAdded(int index, double[] point);
    }

    /**
     * Gets the total km and points.size() - 1 as the leg count, so a lone start reports 0 km and 0
     * legs.
     */
    public interface DistanceListener {
        void onDistanceChanged(float dist, int points);
    }

    private final MapActivity activity;
    private final MapOverlayManager overlayManager;
    private final TileView tileView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds map pixels, not screen pixels; index 0 is the start and can never be dragged.
     */
    private final List<double[]> points = new ArrayList<>();
    private final List<View> labels = new ArrayList<>();
    private boolean planning;
    private boolean readOnly;
    private boolean editable = true;
    private boolean attached;
    private DeleteView deleteView;
    private PointAddListener pointAddListener;
    private DistanceListener distanceListener;
    /**
     * The waypoint being dragged, or -1 when none is.
     */
    private int dragIndex = -1;
    private boolean moved;
    private float downX, downY;

    public RouteOverlay(MapActivity activity, MapOverlayManager overlayManager, TileView tileView, int lineColor) {
        super(activity);
        this.activity = activity;
        this.overlayManager = overlayManager;
        this.tileView = tileView;
        paint.setStrokeWidth(4);
        setLineColor(lineColor);
        // attached starts false, so this call adds the view and builds the labels rather than
        // returning early.
        setAttached(true);
    }

    public void setPlanning(boolean planning) {
        this.planning = planning;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setDeleteView(DeleteView deleteView) {
        this.deleteView = deleteView;
    }

    public void setLineColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setOnPointAddedListener(PointAddListener listener) {
        pointAddListener = listener;
    }

    public void setDistanceListener(DistanceListener listener) {
        distanceListener = listener;
    }

    /** Restarts the route at the given map point. */
    public void setStartPoint(float x, float y) {
        points.clear();
        points.add(new double[]{x, y});
        redraw();
    }

    /**
     * Returns the live list, so a caller's changes show only at the next redraw.
     */
    public List<double[]> getPoints() {
        return points;
    }

    public void replacePoints(List<double[]> newPoints) {
        points.clear();
        points.addAll(newPoints);
        redraw();
    }

    /** Adds a point at the end. */
    public void appendPoint(double[] point) {
        points.add(point);
        redraw();
    }

    /** Drops every point after the start. */
    public void trimPoints(boolean redraw) {
        while (points.size() > 1) points.remove(points.size() - 1);
        // With false, nothing is repainted and the distance listener hears nothing until a later
        // change.
        if (redraw) redraw();
    }

    public void trimPointsAndRedraw() {
        trimPoints(true);
    }

    /** Whole degrees clockwise from map up, 0 to 359. */
    public int bearingBetween(double[] a, double[] b) {
        // Measures clockwise from map up and uses a[1] - b[1] because map y grows downward: b
        // right of a gives 90, and b straight below a gives atan2(0, negative) = 180.
        double degrees = Math.toDegrees(Math.atan2(b[0] - a[0], a[1] - b[1]));
        // Adding 360 before the modulus brings negative angles into range, so -90 becomes 270.
        return (int) ((Math.round(degrees) + 360) % 360);
    }

    private float legKm(double[] a, double[] b) {
        // A grid square counts as 10 km: with squareSize 200, a leg of 300 by 400 pixels is 500
        // pixels long, so 25 km.
        return (float) (Math.hypot(b[0] - a[0], b[1] - a[1]) * 10 / overlayManager.getMapInfo().getSquareSize());
    }

    public void setAttached(boolean attached) {
        // Setting the same value twice does nothing, so the view is never added to or removed from
        // the tile view twice.
        if (attached == this.attached) return;
        this.attached = attached;
        if (attached) {
            tileView.addView(this);
        } else {
            tileView.removeView(this);
        }
        refreshMarkers();
    }

    public boolean isAttached() {
        return attached;
    }

    /** Redraws the leg labels for the current units and speed. */
    public void refreshMarkers() {
        // Old labels come off first, even when detached, so each call leaves either one label per
        // leg or none.
        for (View label : labels) tileView.removeMarker(label);
        labels.clear();
        if (!attached) return;
        DistanceUnit units = overlayManager.getUnits();
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            float km = legKm(a, b);
            String text = activity.getString(units.getLabelResId(), units.convert(km));
            if (planning) {
                // Treats speed as km per hour: 50 km at 300 gives 10 min.
                int minutes = Math.round(km / overlayManager.getSpeed() * 60);
                text += String.format(Locale.US, " %03d° %d min", bearingBetween(a, b), minutes);
            }
            TextView label = new TextView(activity);
            label.setText(text);
            label.setTextColor(Color.WHITE);
            label.setBackgroundColor(0x99000000);
            // Anchors of -0.5 centre the label on the leg's midpoint.
            labels.add(tileView.addMarker(label, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2, -0.5f, -0.5f));
        }
    }

    private void redraw() {
        invalidate();
        refreshMarkers();
        if (distanceListener != null) {
            float total = 0;
            for (int i = 1; i < points.size(); i++) total += legKm(points.get(i - 1), points.get(i));
            distanceListener.onDistanceChanged(total, points.size() - 1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Map points are scaled to the current zoom, while the dot radii stay at 10 for the start
        // and 7 for waypoints in screen pixels.
        float scale = tileView.getScale();
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            canvas.drawCircle((float) p[0] * scale, (float) p[1] * scale, i == 0 ? 10 : 7, paint);
            if (i > 0) {
                double[] a = points.get(i - 1);
                canvas.drawLine((float) a[0] * scale, (float) a[1] * scale, (float) p[0] * scale, (float) p[1] * scale, paint);
            }
        }
    }

    public boolean onTouch(View v, MotionEvent e) {
        float scale = tileView.getScale();
        int[] at = new int[2];
        int[] map = new int[2];
        v.getLocationInWindow(at);
        tileView.getLocationInWindow(map);
        // Moves the touch from v's frame to the tile view's, adds the scroll and divides by scale:
        // at scale 2, with no scroll and v at the tile view's corner, a touch at (100, 60) becomes
        // map point (50, 30).
        double[] point = {(at[0] - map[0] + tileView.getScrollX() + e.getX()) / scale,
                (at[1] - map[1] + tileView.getScrollY() + e.getY()) / scale};
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX();
                downY = e.getRawY();
                moved = false;
                dragIndex = -1;
                if (editable && !readOnly) {
                    // This is 24 screen pixels in map units, so the grab area looks the same size
                    // at any zoom.
                    float reach = 24 / scale;
                    // Stops above index 0 so the start stays put; where waypoints overlap, the
                    // later one wins.
                    for (int i = points.size() - 1; i > 0 && dragIndex < 0; i--) {
                        double[] p = points.get(i);
                        if (Math.hypot(p[0] - point[0], p[1] - point[1]) <= reach) dragIndex = i;
                    }
                }
                return dragIndex >= 0;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
                // Once the finger passes the slop, moved stays true for the rest of the gesture.
                moved |= Math.abs(e.getRawX() - downX) > slop || Math.abs(e.getRawY() - downY) > slop;
                if (dragIndex < 0) return false;
                points.set(dragIndex, point);
                if (deleteView != null) {
                    deleteView.show();
                    float[] touch = onDeleteViewParent(e);
                    deleteView.updatePressed(touch[0], touch[1]);
                }
                redraw();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragIndex >= 0) {
                    if (deleteView != null) {
                        float[] touch = onDeleteViewParent(e);
                        // A waypoint is removed only when it was dragged past the slop and
                        // released over the delete view.
                        if (moved && deleteView.contains(touch[0], touch[1])) {
                            points.remove(dragIndex);
                            redraw();
                        }
                        deleteView.hide();
                    }
                    dragIndex = -1;
                    return true;
                }
                if (moved) return false;
                if (pointAddListener != null) {
                    // This runs before the read-only and editable checks, so the listener decides
                    // even on a read-only route.
                    pointAddListener.onPointAdded(points.size(), point);
                    return true;
                }
                if (readOnly || !editable || points.isEmpty()) return false;
                appendPoint(point);
                return true;
            default:
                // Other actions, such as cancel, are consumed only during a drag; the next
                // ACTION_DOWN resets dragIndex.
                return dragIndex >= 0;
        }
    }

    /** The touch in the coordinates of the delete view's parent, where DeleteView.contains reads. */
    private float[] onDeleteViewParent(MotionEvent e) {
        int[] parent = new int[2];
        ((View) deleteView.getParent()).getLocationOnScreen(parent);
        return new float[]{e.getRawX() - parent[0], e.getRawY() - parent[1]};
    }
}
