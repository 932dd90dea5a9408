/*
 * Tutorial step for editing the route returned by getFlightPath(0). A stats panel of distance,
 * waypoint count and estimated time is kept in step with that route through a distance listener,
 * and touches are forwarded to the route overlay. onEnter snapshots the route's points, and onExit
 * puts them back unless confirmed is set. Back and the home item set confirmed and return to MAP
 * mode, while the fly item clears it so the edits are dropped.
 */
package app.tutorial;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import melmelor.magnum.me.il2bosmap.MapActivity;
import melmelor.magnum.me.il2bosmap.R;
import melmelor.magnum.me.il2bosmap.utils.DistanceUnit;
import melmelor.magnum.me.il2bosmap.utils.MapOverlayManager;
import melmelor.magnum.me.il2bosmap.utils.RouteOverlay;

import java.util.ArrayList;
import java.util.Locale;

public class EditPathStep extends TutorialStep {
    /**
     * This snapshot of the route is taken in onEnter. onExit puts it back unless the step was
     * confirmed.
     */
    private ArrayList<double[]> points = new ArrayList<>();
    /**
     * Set by back and home and cleared by fly; onExit reads it to decide whether to keep or undo
     * the edits.
     */
    private boolean confirmed;
    private RouteOverlay routeEditor;
    private TextView distanceLabel, countLabel, timeLabel;

    public EditPathStep(final MapActivity activity, final MapOverlayManager overlayManager) {
        super(activity, overlayManager);

        RelativeLayout panel = (RelativeLayout) activity.findViewById(R.id.stats_panel);

        panel.setVisibility(View.VISIBLE);
        distanceLabel = (TextView) panel.findViewById(R.id.distance_label);
        countLabel = (TextView) panel.findViewById(R.id.waypoints_count_label);
        timeLabel = (TextView) panel.findViewById(R.id.time_label);

        ViewCompat.setElevation(panel, 10);

        final DistanceUnit unit = overlayManager.getUnits();
        // Shows a distance of zero until the listener first reports.
        distanceLabel.setText(activity.getResources().getString(unit.getLabelResId(), unit.convert(0)));

        routeEditor = overlayManager.getFlightPath(0);

        routeEditor.setDistanceListener(new RouteOverlay.DistanceListener() {
            @Override
            public void onDistanceChanged(float dist, int points) {
                final DistanceUnit u = overlayManager.getUnits();
                // Divides dist by getSpeed() per hour, turned into a per-second rate. Example:
                // dist 100 and getSpeed() 360 give 0.1 per second, 1000 s, shown as 00:16:40.
                int seconds = (int) (dist / (overlayManager.getSpeed() / 3600f));
                // Splits the total seconds into hours, minutes and seconds; hours do not wrap, so
                // 90000 s shows as 25:00:00.
                int minutes = seconds / 60;
                int hours = minutes / 60;
                minutes = minutes % 60;
                seconds = seconds % 60;

                distanceLabel.setText(activity.getResources().getString(u.getLabelResId(), u.convert(dist)));
                // A negative count is shown as 0.
                countLabel.setText("" + Math.max(points, 0));
                timeLabel.setText(String.format(Locale.US, "%02d:%02d:%02d",
                        hours, minutes, seconds));
            }
        });

        // Brings the panel to the front of its parent's children so that it draws above them.
        panel.bringToFront();
    }

    @Override
    public String getTag() {
        return "EDIT_PATH";
    }

    @Override
    public int getIconRes() {
        return R.mipmap.tutorial_edit;
    }

    @Override
    public int getTitleRes() {
        return R.string.tutorial_edit_route_title;
    }

    @Override
    public String getKey() {
        return "tutorial_waypoints";
    }

    @Override
    public int getDescriptionRes() {
        return R.string.tutorial_edit_route;
    }

    @Override
    public boolean handleBack() {
        confirmed = true;
        activity.switchMode("MAP");
        return true;
    }

    @Override
    public boolean onEnter() {
        points.clear();
        // Copies each coordinate pair into a new array, so the snapshot holds no array shared with
        // the overlay.
        for (double[] p : routeEditor.getPoints()) {
            points.add(new double[]{p[0], p[1]});
        }
        return false;
    }

    @Override
    public void onExit() {
        if (!confirmed) {
            // Restores the route as it stood at onEnter, undoing every change made during the
            // step.
            routeEditor.replacePoints(points);
        }
    }

    @Override
    public boolean onItemSelected(int id) {
        switch (id) {
            case R.id.menu_fly:
                // Fly leaves unconfirmed, so the route edits made in this step are discarded in
                // onExit.
                confirmed = false;
                activity.switchMode("MAP");
                return true;
            case R.id.menu_trim_wp:
                // Trims the route and redraws it; this still counts as an edit that onExit undoes
                // unless the step is confirmed.
                routeEditor.trimPointsAndRedraw();
                return true;
            case android.R.id.home:
                confirmed = true;
                activity.switchMode("MAP");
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
        // Hands every touch to the route overlay; its result tells whether the touch was consumed.
        return routeEditor.onTouch(v, event);
    }
}
