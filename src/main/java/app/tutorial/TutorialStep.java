package app.tutorial;

import android.view.View;

import melmelor.magnum.me.il2bosmap.MapActivity;
import melmelor.magnum.me.il2bosmap.utils.MapOverlayManager;

/**
 * One mode of the map screen. MapActivity makes a step each time the mode is entered, routes the
 * map's touches and the menu items to it, and shows its tutorial the first time.
 */
public abstract class TutorialStep implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    protected final MapActivity activity;
    protected final MapOverlayManager overlayManager;

    public TutorialStep(MapActivity activity, MapOverlayManager overlayManager) {
        this.activity = activity;
        this.overlayManager = overlayManager;
    }

    public abstract String getTag();

    /** The preference key under which the tutorial is remembered as shown. */
    public abstract String getKey();

    public abstract int getTitleRes();

    public abstract int getDescriptionRes();

    public abstract int getIconRes();

    /** Returns true for a top mode, which keeps the floating button and has no Up arrow. */
    public abstract boolean onEnter();

    public abstract void onExit();

    /** Handles a context or action bar item; false leaves it to the activity. */
    public abstract boolean onItemSelected(int id);

    /** Handles Back; false lets the activity handle it. */
    public boolean handleBack() {
        return false;
    }
}
