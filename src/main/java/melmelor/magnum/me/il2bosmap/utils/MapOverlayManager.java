package melmelor.magnum.me.il2bosmap.utils;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import melmelor.magnum.me.il2bosmap.MapActivity;
import melmelor.magnum.me.il2bosmap.R;
import melmelor.magnum.me.il2bosmap.entities.MapInfo;
import melmelor.magnum.me.il2bosmap.entities.Point;
import melmelor.magnum.me.il2bosmap.views.DeleteView;

import com.qozix.tileview.TileView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manager for the overlays inside the tile view
 */
public class MapOverlayManager {

    private TileView tileView;
    private ArrayList<PointMarker> markers;
    /**
     * Index 0 is the planning preview, 1 the flight path and 2 the read-only measuring overlay.
     * getFlightPath and the other methods rely on this order.
     */
    private RouteOverlay[] flightPaths = new RouteOverlay[3];
    private MapActivity activity;
    private RelativeLayout overlayLayout;
    private DistanceUnit units;
    private int speed = 350;
    private MapInfo mapInfo;

    /**
     * A reference to the application settings
     */
    private SharedPreferences prefs;

    /**
     * Creates a new map manager for maintaining map elements (flight plan, markers)
     */
    public MapOverlayManager(MapActivity activity, TileView tileView, MapInfo mapInfo) {
        this.activity = activity;
        this.tileView = tileView;
        this.mapInfo = mapInfo;

        markers = new ArrayList<PointMarker>();

        overlayLayout = activity.findViewById(R.id.overlay_container);
        DeleteView deleteView = activity.findViewById(R.id.delete_view);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // These defaults apply until other colours are set; reloadPreferences rereads the same
        // keys.
        RouteOverlay previewPath = new RouteOverlay(activity, this, tileView, prefs.getInt("color_plan", Color.YELLOW));
        previewPath.setPlanning(true);
        previewPath.setDeleteView(deleteView);

        RouteOverlay flightPath = new RouteOverlay(activity, this, tileView, prefs.getInt("color_flight", 0xFFFF6A00));
        flightPath.setDeleteView(deleteView);

        // The fixed colour is never replaced by reloadPreferences.
        RouteOverlay measureOverlay = new RouteOverlay(activity, this, tileView, 0xFFB200FF);
        measureOverlay.setReadOnly(true);
        measureOverlay.setEditable(false);

        flightPaths[0] = previewPath;
        flightPaths[1] = flightPath;
        flightPaths[2] = measureOverlay;

        // The unit preference is stored as a string: 0 means metric and any other number imperial.
        // A non-numeric value makes parseInt throw.
        units = Integer.parseInt(prefs.getString("list_units", "0")) == 0 ? DistanceUnit.METRIC : DistanceUnit.IMPERIAL;
    }

    /**
     * Adds an overlay marker at the given coordinates
     */
    public void addMarker(int markerType, float x, float y) {
        // Coordinates are treated as screen positions and converted using the current scroll and
        // scale.
        addMarkerAt(markerType, x, y, true);
    }

    /**
     * Adds an overlay marker at the given X,Y coordinates
     * @param x The left coordinate (relative to container)
     * @param y The top coordinate (relative to container)
     * @param relativeToScrollPosition Whether to add the marker relative to the
     *                                 current scroll position or exactly where
     *                                 specified
     */
    public void addMarkerAt(int markerType, float x, float y, boolean relativeToScrollPosition) {
        if (relativeToScrollPosition) {
            // Get position relative to the scroll position of the screen
            x = (tileView.getScrollX() + x) / tileView.getScale();
            y = (tileView.getScrollY() + y) / tileView.getScale();
        }

        // Type 0 is the start marker. Types 1 and 2 only choose an icon, and any other type gets
        // an image view with no picture.
        boolean isStartPoint = markerType == 0;
        // Create the image for the marker
        ImageView image = new ImageView(activity);
        if (markerType == 0) {
            // Remove existing start position marker
            Iterator<PointMarker> i = markers.iterator();
            while (i.hasNext()) {
                PointMarker next = i.next();
                // A marker of type 0 is the start marker, as hasStartMarker also assumes.
                if (next.getType() == 0) {
                    tileView.removeMarker(next.getIcon());
                    i.remove();
                    break;
                }
            }

            // Clear existing flight plan
            flightPaths[0].setStartPoint(x, y);
            // Both editable routes restart at the new point; the measuring overlay at index 2 is
            // left as is.
            flightPaths[1].setStartPoint(x, y);
            image.setImageResource(R.drawable.ic_outline_play_circle_outline_40);
        } else if (markerType == 1) {
            image.setImageResource(R.drawable.ic_redo_24);
        } else if (markerType == 2) {
            image.setImageResource(R.drawable.ic_plane_one);
        }

        PointMarker point = new PointMarker(image, new Point((int) x, (int) y), markerType);
        // Icons are drawn at 35% of the drawable's size.
        image.setScaleX(0.35f);
        image.setScaleY(0.35f);
        image.setOnLongClickListener(activity.getCurrentMode());
        // The tag links the view back to its marker, so removeMarker can drop it from the list.
        image.setTag(point);
        image.setTag(R.id.key_is_start_marker, isStartPoint);
        tileView.addMarker(image, x, y, -0.5f, -0.5f);
        markers.add(point);
    }

    /**
     * Resets all markers and the flight plan
     */
    public void reset() {
        removeMarkers(true);
        for (RouteOverlay overlay : flightPaths) {
            overlay.trimPointsAndRedraw();
        }
    }

    /**
     * Removes the markers from the map, keeping the start marker unless
     * includeStartPoint is set
     */
    public void removeMarkers(boolean includeStartPoint) {
        Iterator<PointMarker> i = markers.iterator();
        while (i.hasNext()) {
            PointMarker next = i.next();
            // The start marker is kept unless includeStartPoint is set, so the plan stays
            // anchored.
            if (next.getType() == 0 && !includeStartPoint) continue;
            tileView.removeMarker(next.getIcon());
            i.remove();
        }

        if (includeStartPoint) {
            // Only the planning route is trimmed here; reset trims all three.
            getFlightPath(0).trimPointsAndRedraw();
        }
    }

    public void removeMarker(View icon) {
        tileView.removeMarker(icon);
        // The icon must be a view created by addMarkerAt, whose tags hold the marker and the start
        // flag unboxed below.
        markers.remove(icon.getTag());

        if ((Boolean) icon.getTag(R.id.key_is_start_marker)) {
            // Start marker has been removed. Clear any existing flight path.
            flightPaths[0].trimPointsAndRedraw();
        }
    }

    /**
     * Returns type RouteOverlay describing the overlay for the plotted route
     * @param overlayNumber The overlay index
     */
    public RouteOverlay getFlightPath(int overlayNumber) {
        // Valid numbers are 0 to 2, matching the order set in the constructor.
        if (overlayNumber < 0 || overlayNumber >= flightPaths.length) {
            throw new RuntimeException(overlayNumber + " is not a valid flight path");
        }

        return flightPaths[overlayNumber];
    }

    /**
     * Returns information about the currently loaded map
     */
    public MapInfo getMapInfo() {
        return mapInfo;
    }

    /**
     * The list of markers plotted on the map, if any
     */
    public List<PointMarker> getMarkers() {
        return markers;
    }

    /**
     * Route speed in km/h
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * Getter for current distance unit
     */
    public DistanceUnit getUnits() {
        return units;
    }

    /**
     * Returns the layout containing the map overlay
     */
    public RelativeLayout getOverlayLayout() {
        return overlayLayout;
    }

    /**
     * Returns whether there exists an already plotted start marker
     */
    public boolean hasStartMarker() {
        for (PointMarker marker : markers) {
            if (marker.getType() == 0)
                return true;
        }

        return false;
    }

    /**
     * Reloads settings from preferences. Update the UI as necessary.
     */
    public void reloadPreferences() {
        // Only overlays 0 and 1 take user colours, but all three refresh their markers, for
        // example after a unit change.
        flightPaths[0].setLineColor(prefs.getInt("color_plan", Color.YELLOW));
        flightPaths[1].setLineColor(prefs.getInt("color_flight", 0xFFFF6A00));

        units = Integer.parseInt(prefs.getString("list_units", "0")) == 0 ? DistanceUnit.METRIC : DistanceUnit.IMPERIAL;

        for (RouteOverlay overlay : flightPaths) {
            overlay.refreshMarkers();
        }
    }

    /**
     * Sets the current speed setting. Update markers.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
        flightPaths[0].refreshMarkers();
        // Speed changes refresh the planning overlay and, while attached, the measuring
        // overlay; the flight path at index 1 is left unchanged.
        if (flightPaths[2].isAttached()) {
            flightPaths[2].refreshMarkers();
        }
    }

}
