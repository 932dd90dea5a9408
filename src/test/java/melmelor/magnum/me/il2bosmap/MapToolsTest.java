/*
 * Tests route files, airfield selection and aircraft tables on the map screen, each starting from
 * the installed Stalingrad map. The route test builds a path through MapOverlayManager, saves it
 * with the save dialog, resets the overlays and loads the file back. It compares the route's Gson
 * JSON before and after, then deletes files from the open dialog's list. The airfield test checks
 * that a choice from the list filled from the map's airfields CSV sets the start marker and the
 * path's first point. The aircraft test follows spinner choices into the performance tables.
 */
package melmelor.magnum.me.il2bosmap;

import static melmelor.magnum.me.il2bosmap.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import melmelor.magnum.me.il2bosmap.utils.MapOverlayManager;
import melmelor.magnum.me.il2bosmap.utils.PointMarker;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapToolsTest {
    private MapActivity start() throws Exception {
        TestServer.installMap();
        return Robolectric.buildActivity(MapActivity.class).setup().get();
    }

    /**
     * Both the save and the open dialog hold the file list, so either is found by that view.
     */
    private static AlertDialog fileDialog(MapActivity activity, int item) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        return TestServer.alertWith(R.id.forecast_card_list);
    }

    @Test
    public void routeSavedOpensAgainEqualAndFilesDelete() throws Exception {
        MapActivity activity = start();
        MapOverlayManager overlays = activity.getOverlayManager();
        // A type-0 marker, which is the start, at (100, 100), a type-1 marker at (300, 300) and an
        // extra point on path 0 make a route to compare.
        overlays.addMarkerAt(0, 100, 100, false);
        overlays.addMarkerAt(1, 300, 300, false);
        overlays.getFlightPath(0).appendPoint(new double[]{500, 700});
        // Serialized before saving, so the reopened route can be compared through the same Gson
        // output.
        String saved = new com.google.gson.Gson().toJson(activity.currentRoute());

        fileDialog(activity, R.id.menu_save_route).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The file takes its name from the map key.
        File file = new File(activity.getExternalFilesDir(null), "routes/stalingrad.json");
        assertTrue(file.isFile());

        // Resetting clears the overlays, so after the load the route can only come from the file.
        overlays.reset();
        assertFalse(overlays.hasStartMarker());
        AlertDialog open = fileDialog(activity, R.id.menu_open_route);
        RecyclerView files = open.findViewById(R.id.forecast_card_list);
        files.measure(0, 0);
        files.layout(0, 0, 600, 400);
        // The list is laid out first so that it has view holders. Clicking the row only selects it
        // and fills the name field.
        files.findViewHolderForAdapterPosition(0).itemView.performClick(); // select, fills the name
        assertEquals("stalingrad.json", ((TextView) open.findViewById(R.id.filename_input)).getText().toString());
        open.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(saved, new com.google.gson.Gson().toJson(activity.currentRoute()));
        assertTrue(overlays.hasStartMarker());

        File other = new File(file.getParentFile(), "other.json");
        assertTrue(other.createNewFile());
        AlertDialog again = fileDialog(activity, R.id.menu_open_route);
        RecyclerView list = again.findViewById(R.id.forecast_card_list);
        list.measure(0, 0);
        list.layout(0, 0, 600, 400);
        String first = name(list, 0);
        // The first listed file is removed from disk behind the list, yet its row's delete must
        // still take it off the list.
        assertTrue(new File(file.getParentFile(), first).delete()); // gone from disk while listed
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        // Runs the posted list update before laying out again.
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 600, 400);
        assertEquals(1, list.getAdapter().getItemCount());
        // The listing order is not fixed, so the remaining row is whichever file was not first.
        assertEquals(first.equals("other.json") ? "stalingrad.json" : "other.json", name(list, 0));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        // Deleting the remaining row also deletes its file; with both files gone, the list is
        // empty.
        assertFalse(file.exists() || other.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void chosenAirfieldBecomesTheStartWithItsPicture() throws Exception {
        TestServer.installMap();
        File csv = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "il2maps/stalingrad/airfields.csv");
        // The appended blank line must not become an entry; the list below still has 3 airfields.
        java.nio.file.Files.write(csv.toPath(), "\n".getBytes(), java.nio.file.StandardOpenOption.APPEND); // a blank last line
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        ListView airfields = activity.findViewById(R.id.airfield_list);
        // Airfields load asynchronously, so the adapter is waited for.
        waitFor(() -> airfields.getAdapter() != null && airfields.getAdapter().getCount() == 3);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_airfields));
        airfields.performItemClick(null, 1, 1); // Pitomnik;0;1800;3900
        // The chosen airfield becomes marker 0, of type 0, at its CSV coordinates.
        PointMarker start = activity.getOverlayManager().getMarkers().get(0);
        assertEquals(0, start.getType());
        assertEquals(1800, start.getPoint().getX());
        assertEquals(3900, start.getPoint().getY());
        // The flight path also begins at the airfield.
        assertEquals(1800, activity.getOverlayManager().getFlightPath(0).getPoints().get(0)[0], 0.5);
        ImageView picture = activity.findViewById(R.id.airfield_image);
        // The airfield picture is loaded asynchronously.
        waitFor(() -> picture.getDrawable() != null);
    }

    @Test
    public void aircraftAndItsSecondEngineFillTheTables() throws Exception {
        MapActivity activity = start();
        // Runs callbacks posted during setup so that the first aircraft's tables are filled.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner aircraft = activity.findViewById(R.id.aircraftSpinner);
        Spinner engines = activity.findViewById(R.id.engineSpinner);
        TableLayout modes = activity.findViewById(R.id.enginePerformanceTable);
        assertEquals(2, aircraft.getAdapter().getCount());
        assertEquals(3 * 4, modes.getChildCount()); // the first aircraft is shown at once
        assertEquals("60-115 °C", ((TextView) activity.findViewById(R.id.tempWater)).getText().toString());

        aircraft.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The second aircraft has two engines, and its first engine fills fewer table rows than
        // the first aircraft.
        assertEquals(2, engines.getAdapter().getCount());
        assertEquals(2 * 4, modes.getChildCount());
        engines.setSelection(1);
        // Each selection posts its callback, so the looper is idled before the tables are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3 * 4, modes.getChildCount());
        assertEquals("150-240 °C", ((TextView) activity.findViewById(R.id.tempEngine)).getText().toString());
        TableLayout speeds = activity.findViewById(R.id.speedTable);
        // The first cell of speed table row 1 holds the altitude label.
        assertEquals("At 6000 m", ((TextView) ((TableRow) speeds.getChildAt(1)).getChildAt(0)).getText().toString());
        assertTrue(((ImageView) activity.findViewById(R.id.aircraftImage)).getDrawable() != null);
    }
}
