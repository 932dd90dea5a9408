/*
 * Turns incoming Firebase data messages into notifications. onMessageReceived reads the "type" key
 * and sets up one builder with icon, colour, vibration and auto-cancel. It then hands the builder
 * to the invite or route method, which fills in the title, the text and the tap and button
 * intents. That method returns the parsed squad id, which becomes the notification id, so a later
 * message for the same squad replaces the earlier notification. A refreshed token restarts
 * registration through RegistrationIntentService.
 */
package melmelor.magnum.me.il2bosmap.bosservice.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import melmelor.magnum.me.il2bosmap.MapActivity;
import melmelor.magnum.me.il2bosmap.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class AppListenerService extends FirebaseMessagingService {

    /**
     * Fills the builder for a "route" message. A tap opens MapActivity, and the map, points,
     * destroy and defend values are passed on unchanged as string extras. The squad id it returns
     * is used by the caller as the notification id.
     */
    private int buildRouteNotification(NotificationCompat.Builder nbb, Map<String, String> data) {
        String squad = data.get("squadname");
        String id = data.get("squadid");
        String map = data.get("map");
        String points = data.get("points");
        String destroy = data.get("destroy");
        String defend = data.get("defend");

        // squadid must be a decimal integer; otherwise Integer.parseInt throws
        // NumberFormatException and no notification is posted.
        int squadId = Integer.parseInt(id);

        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("map", map);
        intent.putExtra("points", points);
        intent.putExtra("destroy", destroy);
        intent.putExtra("defend", defend);
        // The squad id is the request code and FLAG_UPDATE_CURRENT replaces extras, so a newer
        // route for the same squad overwrites the older intent's data, while different squads keep
        // separate intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, squadId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String body = getString(R.string.notif_body_new_route);

        nbb.setContentTitle(squad)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body);

        nbb.setContentIntent(pendingIntent);

        return squadId;
    }

    /**
     * Fills the builder for an "invite" message. The body names the squad, and a tap sends the
     * implicit "LOAD_SQUADS" activity intent. The Accept and Decline buttons start
     * InvitationHandlerService with action, squad and notification id extras.
     */
    private int buildInviteNotification(NotificationCompat.Builder nbb, Map<String, String> data) {
        String squad = data.get("squadname");
        String id = data.get("squadid");

        int squadId = Integer.parseInt(id);

        Intent intent = new Intent("LOAD_SQUADS");
        intent.putExtra("squadname", squad);
        intent.putExtra("squadid", id);

        // notificationId equals the squad id, so the handler cancels exactly the notification that
        // onMessageReceived posts under that id.
        Bundle bundleAc = new Bundle();
        bundleAc.putInt("action", InvitationHandlerService.ACCEPT);
        bundleAc.putInt("squad", Integer.parseInt(id));
        bundleAc.putInt("notificationId", squadId);
        Intent accIntent = new Intent(this, InvitationHandlerService.class);
        // Accepts share this action string but use the squad id as request code, so accepts for
        // different squads remain distinct pending intents.
        accIntent.setAction(getString(R.string.sl));
        accIntent.putExtras(bundleAc);
        PendingIntent acceptIntent = PendingIntent.getService(this, squadId, accIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bundle bundleDec = new Bundle();
        bundleDec.putInt("action", InvitationHandlerService.DECLINE);
        bundleDec.putInt("squad", Integer.parseInt(id));
        bundleDec.putInt("notificationId", squadId);
        Intent decIntent = new Intent(this, InvitationHandlerService.class);
        // Extras don't count when pending intents are matched. This action keeps the decline
        // intent apart from the accept intent and from other squads' declines, even though all
        // declines use request code 0.
        decIntent.setAction(id + ":" + squad);
        decIntent.putExtras(bundleDec);
        PendingIntent declineIntent = PendingIntent.getService(this, 0, decIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String body = getString(R.string.notif_body_new_invite, squad);

        nbb.setContentTitle(getString(R.string.notif_title_new_invite))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentText(body)
                .addAction(R.drawable.ic_thumb_up_black_24dp, getString(R.string.button_accept), acceptIntent)
                .addAction(R.drawable.ic_thumb_down_black_24dp, getString(R.string.button_decline), declineIntent);

        // Same request code as the accept intent, but one is an activity intent and the other a
        // service intent, so neither overwrites the other.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, squadId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nbb.setContentIntent(pendingIntent);

        return squadId;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String type = data.get("type");
        // Messages without a "type" key stop here; unknown types return in the default branch, so
        // nothing is posted for either.
        if (type == null) return;

        int notifId;
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is chosen per type in the switch below; on Android 8 and later a
        // notification shows only if its channel exists.
        NotificationCompat.Builder nbb = new NotificationCompat.Builder(this, "");
        // The vibration pattern is a 0 ms delay, then 200 ms on, 150 off and 200 on; auto-cancel
        // dismisses the notification when tapped.
        nbb.setSmallIcon(R.drawable.ic_group_white_24dp)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                .setVibrate(new long[]{0, 200, 150, 200})
                .setAutoCancel(true);

        switch (type) {
            case "invite":

                nbb.setChannelId("notif_ch_invite");
                nbb.setPriority(NotificationManager.IMPORTANCE_DEFAULT);
                // Invites blink yellow and routes red, both 1000 ms on and 2000 ms off.
                nbb.setLights(Color.YELLOW, 1000, 2000);
                notifId = buildInviteNotification(nbb, data);

                break;
            case "route":

                nbb.setChannelId("notif_ch_route");
                nbb.setPriority(NotificationManager.IMPORTANCE_HIGH);
                nbb.setLights(Color.RED, 1000, 2000);
                notifId = buildRouteNotification(nbb, data);

                break;
            default:

                return;
        }


        Notification notif = nbb.build();
        // Posted without a tag, so the id alone decides replacement: an invite and a route for the
        // same squad share one slot.
        mNotificationManager.notify(notifId, notif);
    }

    /**
     * RegistrationIntentService fetches the current token itself and sends it only when a user is
     * logged in.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Re-register the token:
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
