/*
 * Tutorial step used during a flight on the route from getFlightPath(1). It shows a stopwatch
 * while the step is active and forwards touches to that route's overlay. The constructor wires a
 * floating button that, when tapped, slides to the toolbar's center and gives way to a circular
 * reveal of the toolbar, plus a fold menu item that plays the same sequence in reverse. The menu
 * cancels the flight after confirmation, opens a squad chooser for logged-in users, or switches to
 * measuring mode. Back hides the sliding panel when it is open, and onExit animates a visible
 * toolbar away and hides the stopwatch.
 */
package app.tutorial;

import android.animation.Animator;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import app.network.ApiProvider;

import melmelor.magnum.me.il2bosmap.MapActivity;
import melmelor.magnum.me.il2bosmap.R;
import melmelor.magnum.me.il2bosmap.SquadSelectDialog;
import melmelor.magnum.me.il2bosmap.utils.MapOverlayManager;
import melmelor.magnum.me.il2bosmap.utils.RouteOverlay;
import melmelor.magnum.me.il2bosmap.views.Stopwatch;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class FlightStep extends TutorialStep {
    private ImageView bottomImage;
    private FloatingActionButton fab;
    private Toolbar toolbar;
    /**
     * Loaded once in the constructor; the two hide animations carry listeners that set visibility
     * when they finish.
     */
    private Animation showAnim, hideFabAnim, hideToolbarAnim;
    private Stopwatch stopwatch;
    private SlidingUpPanelLayout slidingPanel;
    private RouteOverlay routeEditor;

    public FlightStep(final MapActivity activity, final MapOverlayManager overlayManager) {
        super(activity, overlayManager);
        // This step uses route 1, whereas the edit step works on route 0.
        routeEditor = overlayManager.getFlightPath(1);
        slidingPanel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        bottomImage = (ImageView) activity.findViewById(R.id.bottom_image);
        fab = (FloatingActionButton) activity.findViewById(R.id.fab);
        // The click handler reads toolbar only when the button is tapped, which is after the
        // constructor has assigned it further down.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int centerX = toolbar.getWidth() / 2;
                final int centerY = toolbar.getHeight() / 2;
                final int radius = fab.getWidth() / 2;

                // Moves the button so its center lands on the toolbar's center: the offset is the
                // toolbar's center, minus the button's radius, minus the button's position. For
                // example, a toolbar at x 0 that is 400 wide and a 56-wide button at x 300 give 0
                // + 200 - 28 - 300 = -128, which puts the button's center at 200.
                Animation swipeUp = new TranslateAnimation(Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, toolbar.getX() + centerX - radius - fab.getX(),
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, toolbar.getY() + centerY - radius - fab.getY());

                // Both slide animations last 100 ms.
                swipeUp.setDuration(100);
                swipeUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        fab.setVisibility(View.INVISIBLE);
                        // Half the toolbar's diagonal, so a reveal circle drawn from the center
                        // reaches every corner; a 400 by 56 toolbar gives about 201.9.
                        float finalRadius = (float) Math.hypot(centerX, centerY);
                        Animator animator = ViewAnimationUtils.createCircularReveal(toolbar, centerX, centerY, radius, finalRadius);

                        // The toolbar becomes visible just as the reveal starts at the button's
                        // radius, so it seems to grow out of the hidden button.
                        toolbar.setVisibility(View.VISIBLE);
                        animator.start();

                        // bottom image moves to the bottom line of the toolbar
                        final int height = bottomImage.getHeight();
                        // The height is read before setBottom changes the bounds, so setTop can
                        // restore it. The image ends with its bottom edge on the toolbar's top
                        // edge.
                        bottomImage.setBottom(toolbar.getTop());
                        bottomImage.setTop(bottomImage.getBottom() - height);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                fab.startAnimation(swipeUp);
            }
        });

        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_flight);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Only the fold item is handled here, yet every item click returns true.
                if (id == R.id.menu_fold) {
                    final int centerX = toolbar.getWidth() / 2;
                    final int centerY = toolbar.getHeight() / 2;
                    final int radius = fab.getWidth() / 2;

                    final float finalRadius = (float) Math.hypot(centerX, centerY);
                    // The reverse reveal shrinks from the full half-diagonal down to the button's
                    // radius.
                    Animator animator = ViewAnimationUtils.createCircularReveal(toolbar, centerX, centerY, finalRadius, radius);
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toolbar.setVisibility(View.INVISIBLE);
                            // Starts the button at the toolbar's center, using the same offset as
                            // the tap animation, and slides it back to its own place.
                            Animation swipeDown = new TranslateAnimation(Animation.ABSOLUTE,
                                    toolbar.getX() + centerX - radius - fab.getX(),
                                    Animation.ABSOLUTE,
                                    0,
                                    Animation.ABSOLUTE,
                                    toolbar.getY() + centerY - radius - fab.getY(),
                                    Animation.ABSOLUTE,
                                    0
                            );
                            swipeDown.setDuration(100);
                            fab.setVisibility(View.VISIBLE);
                            fab.startAnimation(swipeDown);

                            // Keeps the image's height while moving its bottom edge to the
                            // toolbar's bottom edge.
                            final int height = (bottomImage.getBottom() - bottomImage.getTop());
                            bottomImage.setBottom(toolbar.getBottom());
                            bottomImage.setTop(bottomImage.getBottom() - height);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    animator.start();
                }
                return true;
            }
        });

        showAnim = AnimationUtils.loadAnimation(activity, R.anim.panel_show_anim);
        hideFabAnim = AnimationUtils.loadAnimation(activity, R.anim.launchbutton_hide_anim);
        hideFabAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Leaves the button hidden once its hide animation ends, because a view animation
                // alone does not change visibility.
                fab.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        hideToolbarAnim = AnimationUtils.loadAnimation(activity, R.anim.panel_hide_anim);
        hideToolbarAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // onExit starts this animation only while the toolbar is visible, so this leaves
                // it hidden.
                toolbar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        stopwatch = (Stopwatch) activity.findViewById(R.id.timer);
        ViewCompat.setElevation(stopwatch, 10);
    }

    @Override
    public String getTag() {
        return "IN_FLIGHT";
    }

    @Override
    public int getIconRes() {
        return R.mipmap.tutorial_flight;
    }

    @Override
    public int getTitleRes() {
        return R.string.tutorial_getting_there_title;
    }

    @Override
    public String getKey() {
        return "tutorial_flight";
    }

    @Override
    public int getDescriptionRes() {
        return R.string.tutorial_getting_there;
    }

    @Override
    public boolean handleBack() {
        // Hide the sliding panel if it is showing
        if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        } else {
            // Returns false when the panel is already hidden, so the back press is not consumed
            // here.
            return false;
        }
        return true;
    }

    @Override
    public boolean onEnter() {
        // The stopwatch is shown on entry and hidden again in onExit.
        stopwatch.setVisibility(View.VISIBLE);
        return true;
    }

    public void abort() {
        // Resets the overlay manager and the stopwatch; the cancel-flight confirmation runs this
        // before switching to MAP mode.
        overlayManager.reset();
        stopwatch.reset();
    }

    @Override
    public void onExit() {
        // Plays the hide animation only for a visible toolbar, so a folded toolbar is not animated
        // again.
        if (toolbar.getVisibility() == View.VISIBLE) {
            toolbar.startAnimation(hideToolbarAnim);
        }

        stopwatch.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onItemSelected(int id) {
        switch (id) {
            case R.id.menu_cancel_flight:
                // Asks for confirmation first: Yes aborts and returns to MAP mode, while No only
                // closes the dialog.
                new AlertDialog.Builder(activity).setTitle(R.string.cancel_flight_menu_item).setMessage(R.string.cancel_flight_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        abort();
                        activity.switchMode("MAP");
                    }
                }).setNegativeButton(R.string.no, null).show();
                return true;
            case R.id.upload_squad:
                // Without a login, only a short message is shown, and the item still counts as
                // handled.
                if (!ApiProvider.isLoggedIn()) {
                    Toast.makeText(activity, R.string.login_required, Toast.LENGTH_SHORT).show();
                    return true;
                }
                (new SquadSelectDialog()).show(activity.getFragmentManager(), "SQUAD_CHOOSE");
                return true;
            case R.id.menu_measure:
                activity.switchMode("MEASURING");
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hands every touch to route 1's overlay; its result tells whether the touch was consumed.
        return routeEditor.onTouch(v, event);
    }
}
