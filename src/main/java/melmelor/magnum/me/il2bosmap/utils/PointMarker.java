package melmelor.magnum.me.il2bosmap.utils;

import android.view.View;

import melmelor.magnum.me.il2bosmap.entities.Point;

/**
 * A marker on the map: its icon, its map point and its type (0 start, 1 IP, 2 target).
 */
public class PointMarker {
    private final View icon;
    private final Point point;
    private final int index;

    public PointMarker(View icon, Point point, int index) {
        this.icon = icon;
        this.point = point;
        this.index = index;
    }

    public View getIcon() {
        return icon;
    }

    public Point getPoint() {
        return point;
    }

    public int getIndex() {
        return index;
    }
}
