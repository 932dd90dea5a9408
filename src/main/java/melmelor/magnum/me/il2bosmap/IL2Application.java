/*
 * Sets up the app process. On Android 8.0 and later it creates the invite and route-update
 * notification channels. It then initialises the API provider and publishes the application object
 * through a static accessor.
 */
package melmelor.magnum.me.il2bosmap;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import app.network.ApiProvider;

public class IL2Application extends Application {

    /**
     * Assigned at the end of onCreate, so getInstance returns null until then, including during
     * ApiProvider.init.
     */
    private static IL2Application instance;

    public static IL2Application getInstance() {
        return instance;
    }

    /**
     * The ids "notif_ch_invite" and "notif_ch_route" are the channel ids that notifications must
     * use.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        NotificationManager n = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel c;

        // A channel is only created when none exists with this id, so settings the user has
        // changed are kept across launches.
        if (n.getNotificationChannel("notif_ch_invite") == null) {
            c = new NotificationChannel("notif_ch_invite", getString(R.string.notif_channel_invites), NotificationManager.IMPORTANCE_DEFAULT);
            c.enableLights(true);
            c.setLightColor(Color.YELLOW);
            c.enableVibration(true);
            // Vibration timings in milliseconds: no delay, a 200 ms buzz, a 150 ms pause, then
            // another 200 ms buzz.
            c.setVibrationPattern(new long[]{ 0, 200, 150, 200 });
            c.setShowBadge(false);
            n.createNotificationChannel(c);
        }

        if (n.getNotificationChannel("notif_ch_route") == null) {
            // Route updates use high importance, while invites use default importance.
            c = new NotificationChannel("notif_ch_route", getString(R.string.notif_channel_route_updates), NotificationManager.IMPORTANCE_HIGH);
            c.enableLights(true);
            c.setLightColor(Color.RED);
            c.enableVibration(true);
            c.setVibrationPattern(new long[]{ 0, 200, 150, 200 });
            c.setShowBadge(false);
            n.createNotificationChannel(c);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The channel classes exist only from API 26 (O), so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannels();

        ApiProvider.init(this);

        instance = this;
    }
}
