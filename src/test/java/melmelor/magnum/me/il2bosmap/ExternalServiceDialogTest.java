/*
 * Drives the map screen's mission-import dialog against an Integrator server built from a JSON
 * fixture; each test starts its own server and stops it afterwards. Each test opens the dialog
 * through the options menu and waits for the service and campaign lists, which arrive
 * asynchronously. It then picks a campaign, presses the positive button and reads the outcome from
 * the latest toast or from the route on the map. The first test reopens the dialog to show that
 * the address and the chosen service are kept between openings. The second covers an unknown map,
 * a map with no translation functions and a second address.
 */
package melmelor.magnum.me.il2bosmap;

import static melmelor.magnum.me.il2bosmap.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import integrator.Integrator;
import melmelor.magnum.me.il2bosmap.entities.Point;
import melmelor.magnum.me.il2bosmap.utils.MapManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExternalServiceDialogTest {
    private Integrator integrator;
    private MapActivity activity;

    @Before
    public void start() throws Exception {
        integrator = new Integrator(new File("stubs/integrator/data.json"));
        TestServer.installMap();
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Each test builds its own server, so each one is stopped here before the next test.
        integrator.stop();
    }

    /** Opens the dialog from the map's menu; it connects at once to an address it remembers. */
    private AlertDialog open(String address) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import_mission));
        AlertDialog dialog = TestServer.alertWith(R.id.service_group);
        // With null, nothing is typed and connect is not pressed, so the dialog must reach the
        // service from what it stored before.
        if (address != null) {
            ((EditText) dialog.findViewById(R.id.ip_edit_text)).setText(address);
            dialog.findViewById(R.id.connect_btn).performClick();
        }
        return dialog;
    }

    private static RecyclerView campaigns(AlertDialog dialog) {
        return dialog.findViewById(R.id.campaign_list);
    }

    /** Waits for the campaigns, picks one and asks for its next mission. */
    private static void load(AlertDialog dialog, int campaign) throws Exception {
        // Campaigns arrive asynchronously. Waiting until the count exceeds the index makes sure
        // that position exists; campaign 1, for example, needs at least 2 items.
        waitFor(() -> campaigns(dialog).getAdapter().getItemCount() > campaign);
        RecyclerView list = campaigns(dialog);
        // A RecyclerView makes no view holders until it is measured and laid out. Without these
        // calls, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 600, 400);
        list.findViewHolderForAdapterPosition(campaign).itemView.performClick();
        // Old toasts are cleared here so that toast() waits for the one this press produces.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String toast() throws Exception {
        // Any toast ends the wait, so callers must reset the shadow first, as load does.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void importsTheNextMissionOntoTheMapAndRemembersTheService() throws Exception {
        AlertDialog dialog = open("127.0.0.1");
        RadioGroup services = dialog.findViewById(R.id.service_group);
        // Two radio buttons mean the service list has arrived, and the first is checked by
        // default.
        waitFor(() -> services.getChildCount() == 2);
        assertTrue(((RadioButton) services.getChildAt(0)).isChecked());
        // With this fixture, the first press only shows the campaign's briefing. A second press on
        // the same campaign puts the mission on the map and closes the dialog.
        load(dialog, 0);
        assertEquals(activity.getString(R.string.mission_first_briefing), toast());
        load(dialog, 0);
        waitFor(() -> !dialog.isShowing());
        List<Point> points = activity.currentRoute().getPoints();
        assertEquals(3, points.size());
        assertEquals(2400, points.get(0).getX()); // 120000 * 0.02
        assertEquals(3192, points.get(0).getY()); // 8192 - 250000 * 0.02
        Point target = activity.currentRoute().getTargetsDestroy().get(0);
        assertEquals(4000, target.getX()); // 200000 * 0.02
        assertEquals(2992, target.getY()); // 8192 - 260000 * 0.02
        Point ip = activity.currentRoute().getTargetsDefend().get(0);
        assertEquals(3200, ip.getX());
        assertEquals(3592, ip.getY());

        AlertDialog again = open(null); // the address is remembered and connects at once
        RadioGroup services2 = again.findViewById(R.id.service_group);
        waitFor(() -> services2.getChildCount() == 2);
        load(again, 0);
        // After the import above, the same campaign now answers that there is no next mission.
        assertEquals(activity.getString(R.string.no_next_mission), toast());
        ((RadioButton) services2.getChildAt(1)).performClick();
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        AlertDialog third = open(null);
        RadioGroup services3 = third.findViewById(R.id.service_group);
        // In a fresh dialog the second service comes back checked, so the choice made before the
        // cancel was kept.
        waitFor(() -> services3.getChildCount() == 2 && ((RadioButton) services3.getChildAt(1)).isChecked());
    }

    @Test
    public void unknownMapMissingFunctionsAndAFailedConnectAreSaid() throws Exception {
        AlertDialog dialog = open("127.0.0.1");
        waitFor(() -> ((RadioGroup) dialog.findViewById(R.id.service_group)).getChildCount() == 2);
        // Campaign 1 names a map that is not installed, which is reported by toast.
        load(dialog, 1);
        assertEquals(activity.getString(R.string.map_not_found), toast());

        // A minimal Steppe map is written under the app's external files and registered with the
        // map manager. The map is then known but, as the toast below shows, has no translation
        // functions.
        File steppe = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "il2maps/steppe");
        steppe.mkdirs();
        Files.writeString(new File(steppe, "info.json").toPath(),
                "{\"name\": \"Steppe\", \"version\": 1, \"dimensions\": {\"width\": 4096, \"height\": 4096}, \"squareSize\": 400}");
        MapManager.getInstance().addMapFromDisk("steppe");
        ((RadioButton) ((RadioGroup) dialog.findViewById(R.id.service_group)).getChildAt(1)).performClick();
        waitFor(() -> campaigns(dialog).getAdapter().getItemCount() == 1);
        load(dialog, 0);
        assertEquals(activity.getString(R.string.no_translation_functions, "Steppe"), toast());
        // This failure leaves the dialog open, unlike a finished import.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.ip_edit_text)).setText("127.0.0.2");
        dialog.findViewById(R.id.connect_btn).performClick();
        TextView status = dialog.findViewById(R.id.status_text);
        // The outcome of the new address is shown in the status line, prefixed "Integrator:",
        // rather than as a toast.
        waitFor(() -> status.getText().toString().startsWith("Integrator:"));
    }
}
