package melmelor.magnum.me.il2bosmap.utils;

import android.view.View;

import melmelor.magnum.me.il2bosmap.entities.Point;

/**
 * A marker on the map: its icon, its map point and its type (0 start, 1 IP, 2 target).
 */
public class PointMarker {
    private final View icon;
    private final Point point;
    private final int type;

    public PointMarker(View icon, Point point, int type) {
        this.icon = icon;
        this.point = point;
        this.type = type;
    }

    public View getIcon() {
        return icon;
    }

    public Point getPoint() {
        return point;
    }

    public int getType() {
        return type;
    }
}
