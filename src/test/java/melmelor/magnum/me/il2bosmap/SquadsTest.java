/*
 * Robolectric tests of the squad screens against the test server. They cover listing, creating,
 * accepting and declining invitations, and member management in squad info. They also check the
 * error toasts on 500 answers and sharing a map route with a squad. squadWithInvite creates an
 * owner and an invited member with names new to each call. TestServer.useToken switches the acting
 * user, and dialogs are driven through alert() and confirm(). Many actions finish off the main
 * thread, so waitFor polls adapters or toasts before asserting.
 */
package melmelor.magnum.me.il2bosmap;

import static melmelor.magnum.me.il2bosmap.TestServer.alert;
import static melmelor.magnum.me.il2bosmap.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.network.ApiProvider;
import appserver.AppServer;
import melmelor.magnum.me.il2bosmap.entities.Squad;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SquadsTest {
    /**
     * Static, so every call of squadWithInvite gets new user and squad names even across test
     * instances.
     */
    private static int counter;
    private String owner, member;

    /** Two users: the owner of a squad and an invited user, logged in as the owner. */
    private Squad squadWithInvite() throws Exception {
        TestServer.start();
        // Pre-increment: the first call gives owner1, member1 and wing1.
        owner = "owner" + ++counter;
        member = "member" + counter;
        // The member logs in first and the owner last, so the calls that follow act as the owner.
        TestServer.login(member);
        TestServer.login(owner);
        ApiProvider.getApi().createSquad("wing" + counter).execute();
        // A new owner has only this squad, so index 0 is it.
        Squad squad = ApiProvider.getApi().listSquads().execute().body().getSquads().get(0);
        ApiProvider.getApi().inviteUser(squad.getId(), member).execute();
        return squad;
    }

    private static void button(int which) {
        alert().getButton(which).performClick();
    }

    private static void confirm() throws InterruptedException {
        button(DialogInterface.BUTTON_POSITIVE);
        // Any toast ends the wait, so callers reset ShadowToast first when an older toast could
        // satisfy it.
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void squadsListsCreatesAcceptsRejectsAndOpens() throws Exception {
        Squad invited = squadWithInvite();
        // The member's token is set before the activity starts, so its first load lists the one
        // pending invitation.
        TestServer.useToken(TestServer.start().user(member).token);
        SquadsActivity activity = Robolectric.buildActivity(SquadsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.squadList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(((Squad) list.getAdapter().getItem(0)).isInvite());

        activity.findViewById(R.id.fab).performClick();
        TestServer.type("mine");
        confirm();
        waitFor(() -> list.getAdapter().getCount() == 2);
        activity.findViewById(R.id.fab).performClick();
        // With an empty name, confirm still sees a toast because the refusal is reported as one.
        TestServer.type("");
        ShadowToast.reset();
        confirm(); // an empty name is refused, not a crash
        assertEquals("Error: A squad needs a name", ShadowToast.getTextOfLatestToast());

        list.performItemClick(null, 0, 0); // the invitation
        ShadowToast.reset();
        confirm();
        // After accepting, the row at 0 is no longer an invite and counts two people, owner and
        // member.
        waitFor(() -> list.getAdapter().getCount() == 2 && !((Squad) list.getAdapter().getItem(0)).isInvite());
        assertEquals(2, ((Squad) list.getAdapter().getItem(0)).getCount());

        // The owner creates a second squad and invites the member; after the member refreshes,
        // three rows show, and declining the row at index 2 brings the list back to two.
        TestServer.useToken(TestServer.start().user(owner).token);
        ApiProvider.getApi().createSquad("second" + counter).execute();
        int second = ApiProvider.getApi().listSquads().execute().body().getSquads().get(1).getId();
        ApiProvider.getApi().inviteUser(second, member).execute();
        TestServer.useToken(TestServer.start().user(member).token);
        shadowOf(activity).clickMenuItem(R.id.squads_refresh);
        waitFor(() -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 2, 2);
        ShadowToast.reset();
        button(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> list.getAdapter().getCount() == 2);

        // Tapping a joined squad starts SquadInfoActivity with the Squad parcelled under "squad".
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SquadInfoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(invited.getId(), ((Squad) opened.getParcelableExtra("squad")).getId());
    }

    /**
     * Reads the squad as the current token's user; it returns null once that user no longer sees
     * it, which the leave and disband checks rely on.
     */
    private Squad fresh(int id) throws Exception {
        for (Squad squad : ApiProvider.getApi().listSquads().execute().body().getSquads()) {
            if (squad.getId() == id) return squad;
        }
        return null;
    }

    private static SquadInfoActivity info(Squad squad, int users) throws Exception {
        // Builds squad info for the given squad and waits until its member list shows users rows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SquadInfoActivity.class).putExtra("squad", squad);
        SquadInfoActivity activity = Robolectric.buildActivity(SquadInfoActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.userList);
        waitFor(() -> list.getAdapter().getCount() == users);
        return activity;
    }

    /** Long-presses a member's row and picks a context menu item (0 hand over, 1 remove). */
    private static void memberAction(SquadInfoActivity activity, int row, int item) throws Exception {
        ListView list = activity.findViewById(R.id.userList);
        // Measuring and laying out creates the row views that getChildAt needs; 720 pixels is the
        // configured 360dp width at xhdpi.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1200);
        list.getChildAt(row).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        ShadowToast.reset();
        // The resets before confirm make it wait for the toast of this action only.
        confirm();
    }

    @Test
    public void squadInfoInvitesRemovesHandsOverLeavesAndDisbands() throws Exception {
        Squad squad = squadWithInvite();
        AppServer server = TestServer.start();
        String third = "third" + counter;
        TestServer.login(third);
        TestServer.useToken(server.user(member).token);
        // The member joins directly through the API, so info opens with two users.
        ApiProvider.getApi().joinSquad(squad.getId()).execute();
        TestServer.useToken(server.user(owner).token);

        SquadInfoActivity activity = info(fresh(squad.getId()), 2);
        shadowOf(activity).clickMenuItem(R.id.squad_invite);
        TestServer.type(third);
        confirm();
        waitFor(() -> ((ListView) activity.findViewById(R.id.userList)).getAdapter().getCount() == 3);
        memberAction(activity, 1, 1); // remove the member
        waitFor(() -> ((ListView) activity.findViewById(R.id.userList)).getAdapter().getCount() == 2);

        TestServer.useToken(server.user(third).token);
        ApiProvider.getApi().joinSquad(squad.getId()).execute();
        TestServer.useToken(server.user(owner).token);
        SquadInfoActivity owned = info(fresh(squad.getId()), 2);
        memberAction(owned, 1, 0); // hand over to the third user
        // After the hand-over, the former owner's view must report isOwner false.
        assertEquals(0, fresh(squad.getId()).isOwner() ? 1 : 0);

        // Still acting as the former owner: invite and disband show toasts right away without a
        // dialog, and leaving needs confirmation.
        SquadInfoActivity asMember = info(fresh(squad.getId()), 2);
        ShadowToast.reset();
        shadowOf(asMember).clickMenuItem(R.id.squad_invite);
        assertEquals(asMember.getString(R.string.invite_not_owner), ShadowToast.getTextOfLatestToast());
        shadowOf(asMember).clickMenuItem(R.id.squad_disband);
        assertEquals(asMember.getString(R.string.disband_not_owner), ShadowToast.getTextOfLatestToast());
        shadowOf(asMember).clickMenuItem(R.id.squad_leave);
        ShadowToast.reset();
        confirm();
        assertEquals(null, fresh(squad.getId()));

        TestServer.useToken(server.user(third).token);
        // The third user is the only one left, so one row.
        SquadInfoActivity leader = info(fresh(squad.getId()), 1);
        shadowOf(leader).clickMenuItem(R.id.squad_disband);
        ShadowToast.reset();
        confirm();
        assertEquals(null, fresh(squad.getId()));
    }

    private static void failsWith(String toast) throws InterruptedException {
        // Waits for the exact text, clears toasts, and requires every shown ProgressDialog to be
        // closed, so each failing action must dismiss its progress.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(!(dialog instanceof android.app.ProgressDialog) || !dialog.isShowing());
        }
    }

    @Test
    public void serverErrorStatusesShowAnErrorAndCloseTheProgress() throws Exception {
        Squad squad = squadWithInvite();
        AppServer server = TestServer.start();
        // The owner's info screen is built before the token switch and before errors are forced,
        // so its user list loads normally.
        SquadInfoActivity owned = info(fresh(squad.getId()), 2);
        TestServer.useToken(server.user(member).token);
        // The member's view of the squad, used at the end to open info as a non-owner.
        Squad invitation = fresh(squad.getId());
        SquadsActivity squads = Robolectric.buildActivity(SquadsActivity.class).setup().get();
        ListView list = squads.findViewById(R.id.squadList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        TestServer.answerAll(500, "{}".getBytes());
        ShadowToast.reset();

        shadowOf(squads).clickMenuItem(R.id.squads_refresh);
        failsWith("Error updating squads");
        squads.findViewById(R.id.fab).performClick();
        TestServer.type("x");
        button(DialogInterface.BUTTON_POSITIVE);
        failsWith("Error creating squad");
        list.performItemClick(null, 0, 0);
        button(DialogInterface.BUTTON_POSITIVE);
        failsWith("Error joining squad");
        list.performItemClick(null, 0, 0);
        button(DialogInterface.BUTTON_NEGATIVE);
        failsWith("Error declining invite");

        shadowOf(owned).clickMenuItem(R.id.squad_invite);
        TestServer.type("x");
        button(DialogInterface.BUTTON_POSITIVE);
        failsWith("Error sending invitation");
        // memberAction's confirm waits for any toast, then failsWith checks the exact error text.
        memberAction(owned, 1, 0);
        failsWith("Error transferring ownership");
        memberAction(owned, 1, 1);
        failsWith("Error removing user");
        shadowOf(owned).clickMenuItem(R.id.squad_disband);
        button(DialogInterface.BUTTON_POSITIVE);
        failsWith("Error disbanding squad");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SquadInfoActivity.class).putExtra("squad", invitation);
        // Opening info while errors are forced makes the user list load fail at once.
        SquadInfoActivity asMember = Robolectric.buildActivity(SquadInfoActivity.class, intent).setup().get();
        failsWith("Error retrieving users");
        shadowOf(asMember).clickMenuItem(R.id.squad_leave);
        button(DialogInterface.BUTTON_POSITIVE);
        failsWith("Error leaving squad");
    }

    @Test
    public void flightSharesTheRouteWithTheChosenSquad() throws Exception {
        Squad squad = squadWithInvite();
        AppServer server = TestServer.start();
        TestServer.useToken(server.user(member).token);
        ApiProvider.getApi().joinSquad(squad.getId()).execute();
        TestServer.installMap();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        activity.getOverlayManager().addMarkerAt(0, 100, 100, false);
        activity.getOverlayManager().addMarkerAt(2, 400, 400, false);
        activity.switchMode("IN_FLIGHT");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.upload_squad));
        // The squad list inside the dialog loads asynchronously, and the view may not exist yet,
        // hence the null check.
        waitFor(() -> {
            View list = alert().findViewById(R.id.squad_list);
            return list != null && ((ListView) list).getAdapter().getCount() == 1;
        });
        ShadowToast.reset();
        ((ListView) alert().findViewById(R.id.squad_list)).performItemClick(null, 0, 0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.route_shared, squad.getName()), ShadowToast.getTextOfLatestToast());
        // The route is recorded on the owner's user on the server, showing the member's share
        // reached the squad's owner.
        assertEquals(1, server.user(owner).sharedRoutes.size());
        assertEquals(1, server.user(owner).sharedRoutes.get(0).getAsJsonArray("destroy").size());
        assertEquals("stalingrad", server.user(owner).sharedRoutes.get(0).get("map").getAsString());

        TestServer.useToken("expired"); // the answer is an error
        synchronized (server) { // it comes once the dialog is gone
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.upload_squad));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ((SquadSelectDialog) activity.getFragmentManager().findFragmentByTag("SQUAD_CHOOSE")).dismiss();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The sleep and idle let the delayed error answer arrive after the dialog is gone; the
        // test only needs it to pass without a crash.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TestServer.answerAll(500, "{}".getBytes());
        ShadowToast.reset();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.upload_squad));
        waitFor(() -> "Error updating squads".equals(ShadowToast.getTextOfLatestToast()));

        // With no token, the menu action shows login_required at once, so no wait is needed.
        TestServer.useToken(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.upload_squad));
        assertEquals(activity.getString(R.string.login_required), ShadowToast.getTextOfLatestToast());
    }
}
