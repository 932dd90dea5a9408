/*
 * Robolectric tests of the settings screen and push handling against the test server. The account
 * preference opens a login dialog that registers or logs in, stores the token in default
 * preferences and queues RegistrationIntentService; logging out queues
 * UnregistrationIntentService. Services queued by the app are run through runStartedService in the
 * order the app started them. Colour and unit preferences are read back through MapActivity.
 * Messages passed to AppListenerService are checked through the notifications they post. Work
 * finishes on other threads, so results are polled with waitFor or made visible by idling the main
 * looper.
 */
package melmelor.magnum.me.il2bosmap;

import static melmelor.magnum.me.il2bosmap.TestServer.alert;
import static melmelor.magnum.me.il2bosmap.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import app.network.ApiProvider;
import appserver.AppServer;
import melmelor.magnum.me.il2bosmap.bosservice.services.AppListenerService;
import melmelor.magnum.me.il2bosmap.bosservice.services.InvitationHandlerService;
import melmelor.magnum.me.il2bosmap.entities.Squad;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {
    /**
     * Looks the fragment up in settings_container on every call instead of caching it, so after a
     * recreate it returns the new fragment.
     */
    private static SettingsActivity.SettingsFragment settings(SettingsActivity activity) {
        return (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Runs the next started service of the given class as Android would, off the main thread. */
    private static void runStartedService(Class<? extends Service> type) throws Exception {
        // Pops the next service start recorded by the shadow application; the assertion fails if
        // another service was queued first, so calls must follow the app's start order.
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        // onHandleIntent is protected, so it is looked up on IntentService itself and made
        // accessible; the given type must extend IntentService for invoke to accept the instance.
        Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The checked ReflectiveOperationException is rethrown unchecked because a Runnable lambda
        // cannot throw checked exceptions; join makes the caller wait until the work ends.
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(controller.get(), intent);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        worker.join();
        // Idling afterwards runs whatever the service posted to the main thread before the caller
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        // The same default preferences store the settings screen writes to, as the token and
        // color_plan assertions show.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void clickPreference(SettingsActivity activity, String key) {
        // Idling after the click attaches any dialog or fragment it opened before the caller looks
        // for it.
        settings(activity).findPreference(key).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the login dialog from the account preference and fills it in. */
    private static void loginDialog(SettingsActivity activity) {
        clickPreference(activity, "account");
        // Index 1 assumes the settings fragment is first in this manager and the login dialog
        // second; withoutPlayServicesNoLoginOpens checks that the count stays at 1 when no dialog
        // opens.
        DialogFragment login = (DialogFragment) settings(activity).getParentFragmentManager().getFragments().get(1);
        ((EditText) login.getDialog().findViewById(R.id.username)).setText("pilot");
        ((EditText) login.getDialog().findViewById(R.id.password)).setText("secret");
    }

    /**
     * With Play services shadowed as available, the whole account cycle is run. Registering stores
     * the server's token, shows the username as the summary and requests notification permission.
     * The registration service then hands the Firebase push token to the server. Logging out
     * clears the token and the push token changes. A second login through the positive button
     * stores a token again.
     */
    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void registerLoginPushTokenAndLogoutFromTheAccountPreference() throws Exception {
        AppServer server = TestServer.start();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        loginDialog(activity);
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // register, then log in
        // Login completes off the main thread, so the token is polled rather than asserted at
        // once.
        waitFor(() -> prefs().getString("token", null) != null);
        assertEquals(server.user("pilot").token, prefs().getString("token", null));
        assertEquals("pilot", settings(activity).findPreference("account").getSummary().toString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The registration service is the next queued start after login; the wait below shows that
        // running it delivers this user's push token to the server.
        runStartedService(melmelor.magnum.me.il2bosmap.bosservice.services.RegistrationIntentService.class);
        String pushToken = FirebaseMessaging.getInstance().getToken().getResult();
        waitFor(() -> pushToken.equals(server.user("pilot").pushToken));
        // A successful authenticated call shows the stored token is accepted by the server.
        assertTrue(ApiProvider.getApi().listSquads().execute().body().isSuccess());

        clickPreference(activity, "account");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // log out
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(prefs().getString("token", null));
        runStartedService(melmelor.magnum.me.il2bosmap.bosservice.services.UnregistrationIntentService.class);
        // After unregistration the Firebase token must differ from the one the server recorded.
        assertNotEquals(pushToken, FirebaseMessaging.getInstance().getToken().getResult());

        loginDialog(activity);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // log in again
        waitFor(() -> prefs().getString("token", null) != null);
        assertEquals(server.user("pilot").token, prefs().getString("token", null));
    }

    /**
     * Forced 500 answers must produce the separate login and register error toasts while the
     * dialog stays open. After the server is started again, a login is clicked while the server's
     * monitor is held, and then the activity is recreated. The recreated screen must still save a
     * colour and finish that login through the restored dialog.
     */
    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void loginErrorsAndARotationKeepTheSettingsWorking() throws Exception {
        AppServer server = TestServer.start();
        // The user is signed up directly through the API first, so only the login path is
        // exercised by the dialog.
        ApiProvider.getApi().signUp(new melmelor.magnum.me.il2bosmap.entities.UserCredentials("pilot", "secret")).execute();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        loginDialog(controller.get());
        // Every reply becomes a 500 with an empty JSON body; the dialog stays shown, which is why
        // its other button can still be clicked.
        TestServer.answerAll(500, "{}".getBytes());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> controller.get().getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> controller.get().getString(R.string.register_error).equals(ShadowToast.getTextOfLatestToast()));

        // Starting the server again is what lets the login below succeed.
        TestServer.start();
        synchronized (server) { // the login's answer comes after the rotation
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            controller.recreate();
        }
        // The sleep and idle give the delayed login answer time to arrive and run its main-thread
        // callback on the recreated activity.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The colour dialog is used before the restored login dialog, so after its positive button
        // alert() returns the login dialog again.
        clickPreference(controller.get(), "color_plan");
        ((SeekBar) alert().getWindow().getDecorView().findViewWithTag("channel8")).setProgress(0);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0xFFFF0000, prefs().getInt("color_plan", 0));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the restored login dialog
        waitFor(() -> prefs().getString("token", null) != null);
        assertEquals("pilot", settings(controller.get()).findPreference("account").getSummary().toString());
    }

    /**
     * Without ShadowPlayServices, clicking account adds no dialog, so only the settings fragment
     * stays attached.
     */
    @Test
    public void withoutPlayServicesNoLoginOpens() throws Exception {
        TestServer.start();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickPreference(activity, "account");
        assertEquals(1, settings(activity).getParentFragmentManager().getFragments().size());
    }

    /**
     * The colour picker saves to color_plan, and a list_units of "1" must make MapActivity's
     * overlay use IMPERIAL units.
     */
    @Test
    public void pickedColourAndUnitsReachThePreferencesAndTheMap() throws Exception {
        // The map is installed before MapActivity is built because its setup reads it.
        TestServer.installMap();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickPreference(activity, "color_plan");
        ((SeekBar) alert().getWindow().getDecorView().findViewWithTag("channel8")).setProgress(0);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0xFFFF0000, prefs().getInt("color_plan", 0));
        // commit() rather than apply() writes the value synchronously before MapActivity reads it.
        prefs().edit().putString("list_units", "1").commit();
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertEquals(melmelor.magnum.me.il2bosmap.utils.DistanceUnit.IMPERIAL, map.getOverlayManager().getUnits());
    }

    private static Notification post(Map<String, String> data) {
        // A new service instance handles each message, so nothing carries over between calls.
        ServiceController<AppListenerService> controller = Robolectric.buildService(AppListenerService.class).create();
        controller.get().onMessageReceived(new RemoteMessage(data));
        // The notification is looked up by squadid used as the notification id; squadid must parse
        // as an int, and the result is null when nothing was posted under that id.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(Integer.parseInt(data.get("squadid")));
    }

    private static Map<String, String> invite(Squad squad) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "invite");
        data.put("squadname", squad.getName());
        data.put("squadid", String.valueOf(squad.getId()));
        return data;
    }

    /**
     * Two invitations give two notifications with separate ids. Tapping the content intent
     * resolves to SquadsActivity. The first action accepts green, which removes only green's
     * notification and leaves gold as an invite. A new Firebase token then queues the registration
     * service.
     */
    @Test
    public void invitationAcceptedFromItsNotificationAndItsTapOpensTheSquads() throws Exception {
        AppServer server = TestServer.start();
        TestServer.login("guest");
        // host logs in last, so the squad creation and invitations below act as host.
        TestServer.login("host");
        ApiProvider.getApi().createSquad("green").execute();
        ApiProvider.getApi().createSquad("gold").execute();
        // The test relies on listSquads returning squads in creation order, so index 0 is green
        // and 1 is gold.
        Squad green = fetch().getSquads().get(0);
        Squad gold = fetch().getSquads().get(1);
        ApiProvider.getApi().inviteUser(green.getId(), "guest").execute();
        ApiProvider.getApi().inviteUser(gold.getId(), "guest").execute();
        // Switching to guest's token makes the acceptance and later fetches act as the invited
        // user.
        TestServer.useToken(server.user("guest").token);

        Notification notification = post(invite(green));
        assertNotNull(post(invite(gold)));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SquadsActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // actions[0] is taken as the accept action; its saved intent is run directly through the
        // IntentService controller.
        Intent accept = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildIntentService(InvitationHandlerService.class, accept).create().handleIntent();
        // The acceptance finishes asynchronously, so the squad state is polled.
        waitFor(() -> !fetch().getSquads().get(0).isInvite());
        assertTrue(fetch().getSquads().get(1).isInvite());
        assertNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(green.getId()));

        Robolectric.buildService(AppListenerService.class).create().get().onNewToken("renewed");
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(melmelor.magnum.me.il2bosmap.bosservice.services.RegistrationIntentService.class.getName(),
                started.getComponent().getClassName());
    }

    /**
     * Wraps the IOException unchecked so the call can be used inside waitFor lambdas.
     */
    private static melmelor.magnum.me.il2bosmap.bosservice.SquadListResponse fetch() {
        try {
            return ApiProvider.getApi().listSquads().execute().body();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A route message carries the map name and JSON arrays of points and targets. The content
     * intent of its notification must open MapActivity on that route, with the second point at x
     * 900, one defend target and a start marker. The squadid of 7 is also the id post uses to find
     * the notification.
     */
    @Test
    public void routeNotificationOpensTheMapOnThatRoute() throws Exception {
        TestServer.installMap();
        Map<String, String> data = new HashMap<>();
        data.put("type", "route");
        data.put("squadname", "hosts");
        data.put("squadid", "7");
        data.put("map", "stalingrad");
        data.put("points", "[{\"x\":100,\"y\":100},{\"x\":900,\"y\":100}]");
        data.put("destroy", "[]");
        data.put("defend", "[{\"x\":300,\"y\":300}]");
        Intent open = shadowOf(post(data).contentIntent).getSavedIntent();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, open).setup().get();
        assertEquals(900, activity.currentRoute().getPoints().get(1).getX());
        assertEquals(1, activity.currentRoute().getTargetsDefend().size());
        assertTrue(activity.getOverlayManager().hasStartMarker());
    }
}
