package melmelor.magnum.me.il2bosmap.utils;

import melmelor.magnum.me.il2bosmap.R;

/**
 * The unit distances are shown in: the label is a format string taking the converted distance.
 */
public enum DistanceUnit {
    METRIC(R.string.distance_km, 1f),
    IMPERIAL(R.string.distance_mi, 0.621371f);

    private final int labelResId;
    private final float perKm;

    DistanceUnit(int labelResId, float perKm) {
        this.labelResId = labelResId;
        this.perKm = perKm;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public float convert(float km) {
        return km * perKm;
    }
}
