/*
 * Runs the measuring tutorial step around route overlay 2, the measuring tool. Each point added to
 * the tool triggers trimPoints(false) and then appends a copy of that point. Every distance change
 * refreshes three labels: distance in the current units, heading with its back heading, and an
 * estimated time from the speed set through the flight control. onEnter and onExit show the
 * overlay and attach or detach the tool, touches go to the tool, and both back and home switch to
 * "IN_FLIGHT".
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

import java.util.List;
import java.util.Locale;

public class MeasureTutorialStep extends TutorialStep {
    private RelativeLayout overlay;
    private RouteOverlay measureTool;

    public MeasureTutorialStep(MapActivity mapActivity, MapOverlayManager overlayManager) {
        super(mapActivity, overlayManager);

        measureTool = overlayManager.getFlightPath(2);
        overlay = mapActivity.findViewById(R.id.measureView);
        final TextView distance = mapActivity.findViewById(R.id.distance);
        final TextView heading = mapActivity.findViewById(R.id.heading);
        final TextView et = mapActivity.findViewById(R.id.et);
        ViewCompat.setElevation(overlay, 10.0f);

        DistanceUnit units = overlayManager.getUnits();
        // Before any point exists, the labels show zero distance and a heading of 0/0.
        distance.setText(mapActivity.getResources().getString(units.getLabelResId(), units.convert(0.0f)));
        heading.setText(mapActivity.getResources().getString(R.string.heading_format, 0, 0));

        measureTool.setOnPointAddedListener(new RouteOverlay.PointAddListener() {
            @Override
            public void onPointAdded(int index, double[] point) {
                measureTool.trimPoints(false);
                // A new array is stored, so the route does not share the array passed to the
                // listener.
                measureTool.appendPoint(new double[]{point[0], point[1]});
            }
        });

        measureTool.setDistanceListener(new RouteOverlay.DistanceListener() {
            @Override
            public void onDistanceChanged(float totalDistance, int nodeCount) {
                DistanceUnit units = overlayManager.getUnits();
                // The value from getSpeed divided by 3600 gives a per-second rate. Example:
                // distance 150 with value 300 gives 1800 s, shown as 00:30:00. A zero value gives
                // Infinity, and the int cast clamps it to Integer.MAX_VALUE.
                int totalTime = (int) (totalDistance / (overlayManager.getSpeed() / 3600.0f));
                // Splits the seconds into clock fields: 3725 s gives 1 hour, 62 % 60 = 2 minutes
                // and 5 seconds.
                int hours = totalTime / 60 / 60;
                int minutes = totalTime / 60 % 60;
                int seconds = totalTime % 60;
                int head;
                // With fewer than one node the heading is 0; otherwise it is the bearing from the
                // first point to the second.
                if (nodeCount < 1) {
                    head = 0;
                } else {
                    List<double[]> points = measureTool.getPoints();
                    head = measureTool.bearingBetween(points.get(0), points.get(1));
                }
                // The back heading is the opposite direction kept in 0–359: a heading of 270 gives
                // 450 % 360 = 90.
                int back = (head + 180) % 360;

                distance.setText(mapActivity.getResources().getString(units.getLabelResId(), units.convert(totalDistance)));
                heading.setText(mapActivity.getResources().getString(R.string.heading_format, head, back));
                // Locale.US keeps the digits ASCII whatever the device locale is.
                et.setText(String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds));
            }
        });

        overlay.bringToFront();
    }

    @Override
    public String getTag() {
        return "MEASURING";
    }

    @Override
    public int getTitleRes() {
        return R.string.tutorial_measure_title;
    }

    @Override
    public int getDescriptionRes() {
        return R.string.tutorial_measure;
    }
    
    @Override
    public int getIconRes() {
        return R.mipmap.tutorial_measure;
    }

    @Override
    public String getKey() {
        return "tutorial_measure";
    }

    @Override
    public boolean onEnter() {
        overlay.setVisibility(View.VISIBLE);
        // The tool takes part only while attached; refreshMarkers runs right after attaching, when
        // the step becomes active.
        measureTool.setAttached(true);
        measureTool.refreshMarkers();
        return false;
    }

    @Override
    public void onExit() {
        overlay.setVisibility(View.INVISIBLE);
        measureTool.setAttached(false);
    }

    @Override
    public boolean handleBack() {
        // Back never falls through: it always leaves for "IN_FLIGHT" and consumes the press.
        activity.switchMode("IN_FLIGHT");
        return true;
    }

    @Override
    public boolean onItemSelected(int id) {
        switch (id) {
            case android.R.id.home:
                activity.switchMode("IN_FLIGHT");
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Touches go straight to the measuring tool, and its result decides whether the event is
        // consumed.
        return measureTool.onTouch(v, e);
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    @Override
    public void onClick(View v) {
    }
}
