/*
 * Tests the map list screen and the map screen's download dialog against the server started by
 * TestServer. The map list arrives asynchronously and is waited for through MapManager. Rows are
 * then read and clicked after the RecyclerView has been forced to lay out. The cases are: a full
 * download, install and delete that the map screen follows; a cancelled download; a failed list
 * refresh; a truncated update archive; and the dialog shown when an opened route names a map that
 * is not installed.
 */
package melmelor.magnum.me.il2bosmap;

import static melmelor.magnum.me.il2bosmap.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import app.network.ApiProvider;
import appserver.AppServer;
import melmelor.magnum.me.il2bosmap.bosservice.MapListResponse;
import melmelor.magnum.me.il2bosmap.entities.Point;
import melmelor.magnum.me.il2bosmap.utils.MapManager;

@RunWith(RobolectricTestRunner.class)
public class MapListActivityTest {
    /**
     * Measuring and laying out makes the RecyclerView create its rows. Only the first row is read,
     * since each test has a single map.
     */
    private static String row(MapListActivity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.mapRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    /**
     * Uses the first child laid out by row(). If the list has no children yet, getChildAt(0) is
     * null.
     */
    private static void clickRow(MapListActivity activity, int id) {
        ((RecyclerView) activity.findViewById(R.id.mapRecyclerView)).getChildAt(0).findViewById(id).performClick();
    }

    @Test
    public void downloadsInstallsAndDeletesAMapThatTheMapScreenOpens() throws Exception {
        TestServer.start();
        TestServer.clearMaps();
        // The map screen is set up first, with no map, so it can react when the install finishes.
        MapActivity mapScreen = Robolectric.buildActivity(MapActivity.class).setup().get();
        MapListActivity activity = Robolectric.buildActivity(MapListActivity.class).setup().get();
        // The list comes from the server asynchronously and has the single Stalingrad entry.
        waitFor(() -> MapManager.getInstance().getMapList().getMaps().size() == 1);
        assertEquals("Stalingrad", row(activity, R.id.mapNameText));
        assertEquals("Not installed", row(activity, R.id.mapStatusText));

        clickRow(activity, R.id.mapActionButton);
        // A refresh asked for during a download is refused with a toast, which is readable at
        // once.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        assertEquals(activity.getString(R.string.map_cannot_refresh_downloading), ShadowToast.getTextOfLatestToast());
        waitFor(() -> MapManager.getInstance().hasMap("stalingrad"));
        waitFor(() -> "Installed".equals(row(activity, R.id.mapStatusText)));
        // The archive is unpacked under il2maps/<key>, so its airfields file is there after
        // install.
        File installed = new File(activity.getExternalFilesDir(null), "il2maps/stalingrad/airfields.csv");
        assertTrue(installed.isFile());
        waitFor(() -> mapScreen.getCurrentMode() != null); // MAP_INSTALLED opened it
        assertEquals("Stalingrad", mapScreen.getTitle().toString());

        clickRow(activity, R.id.deleteMapButton);
        // Deleting unregisters the map at once, but the files go asynchronously, hence the wait
        // below.
        assertFalse(MapManager.getInstance().hasMap("stalingrad"));
        waitFor(() -> !installed.exists());
        waitFor(() -> mapScreen.getCurrentMode() == null); // MAP_DELETED closed it
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent is the deletion notice.
        assertEquals("melmelor.magnum.me.il2bosmap.MAP_DELETED", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void cancelledDownloadLeavesTheMapsAsTheyWere() throws Exception {
        TestServer.start();
        TestServer.clearMaps();
        MapListActivity activity = Robolectric.buildActivity(MapListActivity.class).setup().get();
        waitFor(() -> MapManager.getInstance().getMapList().getMaps().size() == 1);
        // Lays the list out so that clickRow finds a row.
        row(activity, R.id.mapStatusText);
        clickRow(activity, R.id.mapActionButton);
        ((RecyclerView) activity.findViewById(R.id.mapRecyclerView)).getAdapter().notifyDataSetChanged(); // as a list refresh does
        assertEquals(activity.getString(R.string.map_status_downloading), row(activity, R.id.mapStatusText));
        // A second press of the same button during the download cancels it.
        clickRow(activity, R.id.mapActionButton);
        // Gives the cancelled transfer time to end before the status is polled.
        Thread.sleep(300);
        waitFor(() -> "Not installed".equals(row(activity, R.id.mapStatusText)));
        assertTrue(MapManager.getInstance().getInstalledMaps().isEmpty());
    }

    @Test
    public void listErrorKeepsTheListAndABrokenUpdateKeepsTheInstalledMap() throws Exception {
        TestServer.start();
        // The archive bytes are fetched from the running server first so that a later answer can
        // be cut to half of them.
        byte[] zip = ApiProvider.getApi().downloadMap("stalingrad").execute().body().bytes();
        TestServer.installMap();
        // The manager's list now says version 2, so the installed map is shown as needing an
        // update.
        MapManager.getInstance().setMapList(new com.google.gson.Gson().fromJson("{\"result\":0,\"values\":[{\"key\":"
                + "\"stalingrad\",\"name\":\"Stalingrad\",\"version\":2,\"size\":" + zip.length + "}]}", MapListResponse.class));
        // Every request now fails with status 500, so the refresh fails and the list set above is
        // kept.
        TestServer.answerAll(500, "{}".getBytes());
        MapListActivity activity = Robolectric.buildActivity(MapListActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> "Error updating map list".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.map_status_update), row(activity, R.id.mapStatusText));

        // With half an archive the update fails, the status returns to update, and the old files
        // stay.
        TestServer.answerAll(200, java.util.Arrays.copyOf(zip, zip.length / 2)); // an archive broken off
        clickRow(activity, R.id.mapActionButton);
        waitFor(() -> activity.getString(R.string.map_status_update).equals(row(activity, R.id.mapStatusText)));
        File maps = new File(activity.getExternalFilesDir(null), "il2maps");
        assertTrue(new File(maps, "stalingrad/info.json").isFile());
        assertTrue(new File(maps, "stalingrad/airfields.csv").isFile());
        // No stalingrad_bak directory is left behind by the failed update.
        assertFalse(new File(maps, "stalingrad_bak").exists());
    }

    private static Intent routeIntent(String map) {
        // The route is given as JSON in map pixels, with one destroy target and no defend targets.
        return new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("map", map)
                .putExtra("points", "[{\"x\":100,\"y\":100},{\"x\":100,\"y\":900}]")
                .putExtra("destroy", "[{\"x\":500,\"y\":500}]").putExtra("defend", "[]");
    }

    @Test
    public void downloadDialogFetchesAMissingMapThenShowsTheRoute() throws Exception {
        TestServer.start();
        TestServer.clearMaps();
        // With no map installed, the screen shows the download dialog for the map named in the
        // intent. Once the map is installed it opens with the route.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, routeIntent("stalingrad")).setup().get();
        waitFor(() -> activity.getCurrentMode() != null);
        assertEquals("Stalingrad", activity.getTitle().toString());
        List<Point> points = activity.currentRoute().getPoints();
        assertEquals(2, points.size());
        // Points from the intent keep their values: y 900 stays 900.
        assertEquals(900, points.get(1).getY());
        assertEquals(1, activity.currentRoute().getTargetsDestroy().size());
    }

    @Test
    public void downloadDialogServerErrorAndCancelLeaveTheScreenAsItWas() throws Exception {
        TestServer.start();
        TestServer.installMap();
        // The screen opens on the installed Stalingrad map while the dialog tries to fetch kuban.
        // After the failure, the positive button only closes the dialog, leaving the map, the
        // route and the installed maps as they were.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, routeIntent("kuban")).setup().get();
        AlertDialog dialog = TestServer.alertWith(R.id.download_progress_status);
        waitFor(() -> "Download failed".equals(((TextView) dialog
                .findViewById(R.id.download_progress_status)).getText().toString()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(1, MapManager.getInstance().getInstalledMaps().size());
        assertEquals("Stalingrad", activity.getTitle().toString());
        assertTrue(activity.currentRoute().getPoints().isEmpty());
        assertNull(MapManager.getInstance().getMapById("kuban"));
    }

    @Test
    public void downloadDialogCancelledBeforeTheAnswerInstallsNothing() throws Exception {
        AppServer server = TestServer.start();
        TestServer.clearMaps();
        MapActivity activity;
        synchronized (server) { // the stand-in answers one request at a time, so it waits for this block
            // Holding the server's lock keeps the request unanswered, so the status is still the
            // connecting text when checked, and the cancel comes first.
            activity = Robolectric.buildActivity(MapActivity.class, routeIntent("stalingrad")).setup().get();
            AlertDialog dialog = TestServer.alertWith(R.id.download_progress_status);
            TextView status = dialog.findViewById(R.id.download_progress_status);
            assertEquals(activity.getString(R.string.connecting), status.getText().toString());
            ShadowToast.reset();
            // Here the positive button cancels before any answer arrives.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> !dialog.isShowing());
        }
        Thread.sleep(500); // the answer comes, and is handled as the looper idles
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The late answer after the cancel produces no toast, no installed map and no mode.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(MapManager.getInstance().hasMap("stalingrad"));
        assertNull(activity.getCurrentMode());
    }
}
