/*
 * Exercises the map screen end to end under Robolectric on a fixed 360x640 dp xhdpi screen. It
 * covers start-up with and without a map, placing and deleting markers, editing a flight path,
 * flight mode with its toolbar and stopwatch, measuring, and first-run tutorials. Input goes
 * through the real window: touch offsets tile-view coordinates into window coordinates and sends
 * them to the decor view. contextItem holds a press long enough for the long-press menu and picks
 * one of its rows, and click presses a button of the latest dialog. Time moves on the paused main
 * looper, and frames also draws the window at each step so that animated panels progress.
 */
package melmelor.magnum.me.il2bosmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import app.network.ApiProvider;
import melmelor.magnum.me.il2bosmap.utils.MapOverlayManager;
import melmelor.magnum.me.il2bosmap.utils.PointMarker;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapActivityTest {
    private MapActivity activity;

    /**
     * The map is installed before the activity is built, so the screen opens straight onto it.
     */
    private MapActivity start() throws Exception {
        TestServer.installMap();
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        return activity;
    }

    private static void idle(long ms) {
        // Robolectric's paused looper runs posted and delayed tasks only when told to. This moves
        // its clock forward and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets time pass with the screen drawn every frame, as animations and the panels need. */
    private void frames(long ms) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        // Steps of 16 ms, so frames(500) runs 32 steps (0 to 496) and frames(1000) runs 63 (0 to
        // 992).
        for (long t = 0; t < ms; t += 16) {
            idle(16);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** A touch at a point of the tile view, sent through the window as a finger would. */
    private void touch(int action, float x, float y) {
        int[] at = new int[2];
        // The view's position in the window is added so that the given numbers land on the same
        // tile-view pixels wherever the view is laid out.
        activity.getTileView().getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + x, at[1] + y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(e);
        // Gives callbacks posted by the event 10 ms of looper time before the next event.
        idle(10);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Long-presses the map and picks the context menu item at the given position. */
    private void contextItem(float x, float y, int position) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // 800 ms of looper time between down and up lets the long press fire. The menu it opens is
        // then the latest dialog.
        idle(800);
        touch(MotionEvent.ACTION_UP, x, y);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item click goes straight to the list with no view, using the position as both
        // position and id.
        menu.getListView().performItemClick(null, position, position);
        idle(10);
    }

    private static void click(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        idle(10);
    }

    private MapOverlayManager overlays() {
        return activity.getOverlayManager();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithChannelsAndApiAndOffersTheMapListWithoutAMap() throws Exception {
        // With no map installed, the screen has no mode and offers the map list.
        TestServer.clearMaps();
        MapActivity empty = Robolectric.buildActivity(MapActivity.class).setup().get();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("notif_ch_invite"));
        assertNotNull(notifications.getNotificationChannel("notif_ch_route"));
        assertNotNull(ApiProvider.getApi());
        assertNull(empty.getCurrentMode());
        RoboMenu menu = new RoboMenu(empty);
        empty.onCreateOptionsMenu(menu);
        empty.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_save_route).isVisible()); // no map to save a route of
        // The dialog shown for the missing map sends the user to the map list from its positive
        // button.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MapListActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        // The same test then installs the map and sets up a second screen, which opens it by name.
        start();
        assertEquals("Stalingrad", activity.getTitle().toString());
        assertEquals("MAP", activity.getCurrentMode().getTag());
    }

    @Test
    public void mapModePlacesAndDeletesMarkersAndEntersFlight() throws Exception {
        start();
        // Without a start marker, the button leaves the screen in MAP mode.
        activity.findViewById(R.id.fab).performClick();
        assertEquals("MAP", activity.getCurrentMode().getTag()); // no start yet
        // Context menu rows used here: 0 places the start, 1 and 2 add further markers, 3 enters
        // path editing and 4 offers deletion.
        contextItem(100, 200, 0);
        assertTrue(overlays().hasStartMarker());
        contextItem(300, 400, 0);
        // A second start asks first. Confirming moves the start instead of adding one, as the
        // count of 3 markers below shows.
        click(DialogInterface.BUTTON_POSITIVE); // replace the start
        contextItem(300, 600, 1);
        contextItem(500, 600, 2);
        List<PointMarker> markers = overlays().getMarkers();
        assertEquals(3, markers.size());
        // At this zoom, map coordinates equal the tap coordinates in the tile view, so the start
        // reads back as (300, 400).
        assertEquals(300, markers.get(0).getPoint().getX());
        assertEquals(400, markers.get(0).getPoint().getY());

        // markers is the overlay manager's live list, so the removals below show in it without
        // fetching it again.
        markers.get(1).getIcon().performLongClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, markers.size());
        contextItem(500, 700, 4);
        // The negative button of this dialog deletes every marker except the start, leaving 1.
        click(DialogInterface.BUTTON_NEGATIVE); // all but the start
        assertEquals(1, markers.size());
        assertTrue(overlays().hasStartMarker());

        ((SeekBar) activity.findViewById(R.id.speed_seek_bar)).setProgress(400);
        // A progress of 400 reads back as a speed of 500, so the bar's position is not itself the
        // speed.
        assertEquals(500, overlays().getSpeed());

        SlidingUpPanelLayout panel = activity.findViewById(R.id.menu_panel);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        frames(500);
        // Back with the menu panel open hides the panel instead of leaving the screen, which the
        // finishing check confirms.
        activity.onBackPressed();
        frames(500);
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.fab).performClick();
        // Once a start exists, the button asks for confirmation and then switches to flight.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("IN_FLIGHT", activity.getCurrentMode().getTag());
    }

    @Test
    public void editingAddsMovesDeletesAndTrimsWaypoints() throws Exception {
        start();
        contextItem(100, 100, 0);
        // The path begins at the start marker, so the single tap below makes it 2 points.
        contextItem(300, 300, 3);
        assertEquals("EDIT_PATH", activity.getCurrentMode().getTag());
        // route is the live point list of path 0 and is read again after each edit.
        List<double[]> route = overlays().getFlightPath(0).getPoints();
        tap(100, 900); // 800 map pixels: one 10 km square
        assertEquals(2, route.size());
        assertEquals("10.0 km", text(R.id.distance_label));
        assertEquals("1", text(R.id.waypoints_count_label));
        // 10 km at 350 km/h is 10/350 h, about 102.9 s. It is shown as 102 s, that is 00:01:42, so
        // the fraction is dropped.
        assertEquals("00:01:42", text(R.id.time_label)); // 10 km at 350 km/h

        touch(MotionEvent.ACTION_DOWN, 100, 900);
        // The waypoint moves from (100, 900) to (580, 740) and stays 10 km from the start at (100,
        // 100): dx 480 and dy 640 give sqrt(480² + 640²) = 800 map pixels.
        touch(MotionEvent.ACTION_MOVE, 580, 740);
        touch(MotionEvent.ACTION_UP, 580, 740);
        assertEquals(580, route.get(1)[0], 0.5);
        assertEquals("10.0 km", text(R.id.distance_label));

        View bin = activity.findViewById(R.id.delete_view);
        int[] binAt = new int[2], mapAt = new int[2];
        bin.getLocationInWindow(binAt);
        activity.getTileView().getLocationInWindow(mapAt);
        // The centre of the delete view is converted into tile-view coordinates so that touch()
        // lands on it.
        float binX = binAt[0] - mapAt[0] + bin.getWidth() / 2f, binY = binAt[1] - mapAt[1] + bin.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, 580, 740);
        touch(MotionEvent.ACTION_MOVE, binX, binY);
        // The bin shows only while a waypoint is dragged and hides again after the drop, which
        // removes the point.
        assertEquals(View.VISIBLE, bin.getVisibility());
        touch(MotionEvent.ACTION_UP, binX, binY);
        assertEquals(1, route.size());
        assertEquals(View.INVISIBLE, bin.getVisibility());

        tap(500, 100);
        tap(500, 500);
        // After two more taps the path has 3 points, and trimming cuts it back to 1.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_trim_wp));
        assertEquals(1, route.size());
        tap(500, 100);
        // Up leaves editing and keeps the 2-point path made by the tap above.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)); // Up keeps the route
        assertEquals("MAP", activity.getCurrentMode().getTag());
        assertEquals(2, overlays().getFlightPath(0).getPoints().size());

        contextItem(300, 300, 3);
        // The point added here is dropped by the fly action, so path 0 stays at 2 points.
        tap(700, 700);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fly)); // fly discards the edits
        assertEquals(2, overlays().getFlightPath(0).getPoints().size());
    }

    private void enterFlight() throws Exception {
        // A start at (100, 100) plus the confirmed button put the screen into IN_FLIGHT.
        start();
        contextItem(100, 100, 0);
        activity.findViewById(R.id.fab).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void flightToolbarStopwatchAndCancel() throws Exception {
        enterFlight();
        View fab = activity.findViewById(R.id.fab);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // In flight, the button brings up the toolbar with a single menu item, and folding hides
        // it again.
        fab.performClick();
        frames(500);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(1, toolbar.getMenu().size());
        toolbar.getMenu().performIdentifierAction(R.id.menu_fold, 0);
        frames(1000);
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());

        activity.findViewById(R.id.start).performClick();
        // The sleep moves the wall clock forward; the idle then runs the stopwatch's posted update
        // so that the text changes.
        Thread.sleep(1100); // the stopwatch reads the wall clock
        idle(600);
        assertEquals("00:01", text(R.id.stopwatch_time));
        // Start toggles: this press stops the stopwatch so that reset can clear it.
        activity.findViewById(R.id.start).performClick();
        activity.findViewById(R.id.reset).performClick();
        assertEquals("00:00", text(R.id.stopwatch_time));
        activity.findViewById(R.id.start).performClick();
        Thread.sleep(1100);
        idle(600);
        activity.findViewById(R.id.start).performClick(); // stopped at 00:01

        SlidingUpPanelLayout aircraft = activity.findViewById(R.id.sliding_layout);
        // Back in flight hides the aircraft panel instead of closing the screen.
        activity.onBackPressed();
        frames(500);
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, aircraft.getPanelState());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cancel_flight));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("MAP", activity.getCurrentMode().getTag());
        assertFalse(overlays().hasStartMarker());
        assertEquals("00:00", text(R.id.stopwatch_time)); // cancel resets a stopped stopwatch
        frames(500);
        // After the cancel, the aircraft panel returns collapsed once its animation has been
        // drawn.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, aircraft.getPanelState());
    }

    @Test
    public void stopwatchTicksAgainAfterTheBackgroundAndStopsWithTheScreen() throws Exception {
        TestServer.installMap();
        // The controller is kept so that the same activity goes through pause, stop, restart and
        // resume without being recreated.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        activity = controller.get();
        contextItem(100, 100, 0);
        activity.findViewById(R.id.fab).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.start).performClick();
        View decor = activity.getWindow().getDecorView();
        // State is saved between pause and stop, the order the system uses when an activity goes
        // to the background.
        controller.pause().saveInstanceState(new Bundle()).stop();
        decor.dispatchWindowVisibilityChanged(View.GONE); // the window hides, as the system does
        controller.restart().resume(); // back from the background, not made anew
        decor.dispatchWindowVisibilityChanged(View.VISIBLE);
        Thread.sleep(1100);
        idle(600);
        // The stopwatch keeps counting across the trip to the background.
        assertEquals("00:01", text(R.id.stopwatch_time));
        controller.pause().stop().destroy();
        Thread.sleep(1100);
        idle(600);
        assertEquals("00:01", text(R.id.stopwatch_time)); // no tick once the screen is gone
    }

    @Test
    public void measuringGivesDistanceHeadingAndTime() throws Exception {
        enterFlight();
        // Measuring is entered from flight, and Back returns to flight.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_measure));
        assertEquals("MEASURING", activity.getCurrentMode().getTag());
        tap(200, 200);
        // (200, 200) to (200, 1000) is 800 map pixels straight down the screen. That gives 10 km
        // due south, heading 180, back 0, and the same 00:01:42 as the path test.
        tap(200, 1000);
        assertEquals("10.0 km", text(R.id.distance));
        assertEquals("Heading 180° / back 0°", text(R.id.heading));
        assertEquals("00:01:42", text(R.id.et));
        // The 90° reading fits a line from the first tap at (200, 200) due east to (600, 200). The
        // new tap therefore replaces the second end instead of extending from (200, 1000).
        tap(600, 200);
        assertEquals("Heading 90° / back 270°", text(R.id.heading));
        activity.onBackPressed();
        assertEquals("IN_FLIGHT", activity.getCurrentMode().getTag());
    }

    @Test
    public void eachTutorialShowsOnlyTheFirstTime() throws Exception {
        // onCreate runs during setup, which comes after the map is installed, so the first screen
        // opens onto the map and shows its tutorial.
        ActivityController<MapActivity> first = Robolectric.buildActivity(MapActivity.class);
        TestServer.installMap();
        activity = first.setup().get();
        androidx.appcompat.app.AlertDialog tutorial = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tutorial_map_title),
                ((TextView) tutorial.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        tutorial.dismiss();
        // Recorded dialogs are cleared so that a null below means the second screen showed none.
        ShadowDialog.reset();
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
