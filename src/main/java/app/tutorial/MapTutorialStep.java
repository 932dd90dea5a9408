/*
 * Runs the map-editing tutorial step. The constructor wires the sliding menu panel, the floating
 * action button, long-press detection and the speed control once. onEnter and onExit then attach
 * and detach the per-marker long-click listeners and the tile view's context menu. onTouch stores
 * the press position in downX/downY and feeds the gesture detector; a long press opens the context
 * menu, and onItemSelected places markers of type 0, 1 or 2 at that stored position. An
 * ACTION_DOWN must therefore reach onTouch before a placement item is chosen, or the previous
 * position is reused.
 */
package app.tutorial;

import android.content.DialogInterface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import melmelor.magnum.me.il2bosmap.MapActivity;
import melmelor.magnum.me.il2bosmap.R;
import melmelor.magnum.me.il2bosmap.utils.MapOverlayManager;
import melmelor.magnum.me.il2bosmap.utils.PointMarker;
import melmelor.magnum.me.il2bosmap.views.FlightControl;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;


public class MapTutorialStep extends TutorialStep {
    private FloatingActionButton fab;
    private Animation showAnim;
    private Animation hideAnim;
    private SlidingUpPanelLayout panel;
    private GestureDetector gestureDetector;
    /**
     * Position of the last ACTION_DOWN, in the coordinates of a touched marker image's parent, or
     * of the touched view itself for any other view; read later when a marker is placed from the
     * context menu.
     */
    private float downX, downY;

    public MapTutorialStep(final MapActivity mapActivity, final MapOverlayManager overlayManager) {
        super(mapActivity, overlayManager);

        panel = mapActivity.findViewById(R.id.menu_panel);
        // The panel starts hidden, and the listener below turns every collapse into a hide, so
        // sliding it down removes it instead of leaving a collapsed bar.
        panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        panel.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelCollapsed(View panel) {
                MapTutorialStep.this.panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        });

        fab = mapActivity.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering flight from the button needs a start marker: without one only a short
                // toast is shown, otherwise a confirmation dialog switches to "IN_FLIGHT" mode.
                if (!overlayManager.hasStartMarker()) {
                    // A start marker must be placed first
                    Toast.makeText(mapActivity, R.string.start_marker_required, Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(mapActivity)
                            .setTitle(R.string.enter_flight_title)
                            .setMessage(R.string.enter_flight_message)
                            .setPositiveButton(R.string.button_fly, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mapActivity.switchMode("IN_FLIGHT");
                                }
                            })
                            .setNegativeButton(R.string.button_no, null).show();
                }
            }
        });
        showAnim = AnimationUtils.loadAnimation(mapActivity, R.anim.fab_show);
        hideAnim = AnimationUtils.loadAnimation(mapActivity, R.anim.fab_hide);
        // Only the hide animation ends by setting the button INVISIBLE, so it stays gone after
        // fading out; onEnter sets it VISIBLE again before the show animation.
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MapTutorialStep.this.fab.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Start listening for long press events for placing markers
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // A long press on the map opens the tile view's context menu, whose items arrive
                // in onItemSelected; the view is registered for that menu only between onEnter and
                // onExit.
                mapActivity.openContextMenu(mapActivity.getTileView());
            }
        });

        final FlightControl flightControl = mapActivity.findViewById(R.id.flightControl);
        flightControl.setOnSpeedChangedListener(new FlightControl.OnSpeedChangedListener() {
            @Override
            public void onSpeedChanged(int speed) {
                // Speed changes are stored in the overlay manager, where MeasureTutorialStep reads
                // them through getSpeed for its time estimate.
                overlayManager.setSpeed(speed);
            }
        });
        // Raises the flight control by 10 elevation units so it draws above sibling views with
        // lower elevation.
        ViewCompat.setElevation(flightControl, 10.0f);
    }

    @Override
    public String getTag() {
        return "MAP";
    }

    @Override
    public int getTitleRes() {
        return R.string.tutorial_map_title;
    }

    @Override
    public int getDescriptionRes() {
        return R.string.tutorial_map;
    }

    @Override
    public int getIconRes() {
        return R.mipmap.tutorial_map;
    }

    @Override
    public String getKey() {
        return "tutorial_map";
    }

    @Override
    public boolean onEnter() {
        // Made visible before animating, because the end of hideAnim left it INVISIBLE.
        fab.setVisibility(View.VISIBLE);
        fab.startAnimation(showAnim);
        // Each marker present at this moment gets this step as its long-click listener, so
        // long-pressing its icon reaches onLongClick and offers deletion; markers added later are
        // not covered by this loop.
        for (PointMarker marker : overlayManager.getMarkers()) {
            View image = marker.getIcon();
            image.setOnLongClickListener(this);
        }
        activity.registerForContextMenu(activity.getTileView());
        return true;
    }

    @Override
    public void onExit() {
        // Reverses onEnter: the button fades out, the marker icons lose their long-click listener
        // and clickability, and the tile view's context-menu registration is removed.
        fab.startAnimation(hideAnim);
        for (PointMarker marker : overlayManager.getMarkers()) {
            View image = marker.getIcon();
            image.setOnLongClickListener(null);
            image.setClickable(false);
        }
        activity.unregisterForContextMenu(activity.getTileView());
    }

    @Override
    public boolean onItemSelected(int id) {
        // Handled ids return true and unknown ids return false, so the caller can pass unhandled
        // items on.
        switch (id) {
            case R.id.enterFlight:
                // The menu item needs a start marker just like the button, but shows a long toast
                // and switches straight to "EDIT_PATH" without a dialog.
                if (!overlayManager.hasStartMarker()) {
                    // A start marker must be placed first
                    Toast.makeText(activity, R.string.start_marker_required, Toast.LENGTH_LONG).show();
                } else {
                    activity.switchMode("EDIT_PATH");
                }
                break;
            case R.id.placeIP:
                // downX/downY come from the ACTION_DOWN that began the long press which opened
                // this menu.
                overlayManager.addMarker(1, downX, downY);
                break;
            case R.id.placeTG:
                overlayManager.addMarker(2, downX, downY);
                break;
            case R.id.placeBP:
                // Replacing an existing start marker needs confirmation, while the first one is
                // placed directly.
                if (overlayManager.hasStartMarker()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.replace_start_title)
                            .setMessage(R.string.replace_start_message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    overlayManager.addMarker(0, downX, downY);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                } else {
                    overlayManager.addMarker(0, downX, downY);
                }
                break;
            case R.id.deleteAllPlaced:
                // The positive button always calls removeMarkers(true). When a start marker
                // exists, a neutral button cancels and the negative button calls
                // removeMarkers(false); otherwise the negative button just cancels.
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.delete_all_title)
                        .setPositiveButton(R.string.button_delete_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                overlayManager.removeMarkers(true);
                            }
                        });
                if (overlayManager.hasStartMarker()) {
                    dialog.setMessage(R.string.delete_all_with_start_message)
                            .setNeutralButton(R.string.button_cancel_delete, null)
                            .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    overlayManager.removeMarkers(false);
                                }
                            });
                } else {
                    dialog.setMessage(R.string.delete_all_message)
                            .setNegativeButton(R.string.button_cancel_delete, null);
                }
                dialog.show();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // For a marker image the press is turned into parent coordinates: image window
            // position minus parent window position plus the touch offset. Example: image at (300,
            // 500), parent at (0, 100) and touch at (12, 8) give downX 312 and downY 408.
            if (v instanceof ImageView) {
                int[] vPosition = new int[2];
                v.getLocationInWindow(vPosition);
                downX = vPosition[0];
                downY = vPosition[1];
                View parent = (View) v.getParent();
                parent.getLocationInWindow(vPosition);
                downX -= vPosition[0];
                downY -= vPosition[1];
                downX += event.getX();
                downY += event.getY();
            } else {
                downX = event.getX();
                downY = event.getY();
            }
        }
        gestureDetector.onTouchEvent(event);
        // Returns false so the touch is not consumed and the view's own handling, including long
        // clicks, still runs.
        return false;
    }

    @Override
    public boolean onLongClick(final View view) {
        // Only image views, the marker icons, get the delete dialog; the event is consumed then
        // and passed on otherwise.
        if (view instanceof ImageView) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.delete_marker_title)
                    .setMessage(R.string.delete_marker_message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            overlayManager.removeMarker(view);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean handleBack() {
        // Back first closes an open panel and consumes the press; with the panel hidden it returns
        // false and leaves the press to the caller.
        if (panel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
            panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            return true;
        }
        return false;
    }
}
