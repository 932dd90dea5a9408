package melmelor.magnum.me.il2bosmap.bosservice.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.k_2;
import androidx.core.content.a_2;

import melmelor.magnum.me.il2bosmap.MapActivity;
import melmelor.magnum.me.il2bosmap.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.T_2;

import java.util.Map;

public class AppListenerService extends FirebaseMessagingService {

    /**
     * Returns the squad id, which becomes the notification id, so a newer route for the same squad
     * replaces the older notification.
     */
    private int buildRouteNotification(k_2.e_2 nbb, Map<String, String> data) {
        String squad = data.get("squadname");
        String id = data.get("squadid");
        String map = data.get("map");
        String points = data.get("points");
        String destroy = data.get("destroy");
        String defend = data.get("defend");

        // A missing or non-numeric squadid throws NumberFormatException here, and then no
        // notification is posted.
        int squadId = Integer.parseInt(id);

        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("map", map);
        intent.putExtra("points", points);
        intent.putExtra("destroy", destroy);
        intent.putExtra("defend", defend);
        // The squad id is the request code, so each squad keeps its own pending intent.
        // FLAG_UPDATE_CURRENT makes a later route for that squad overwrite these extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, squadId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String body = getString(R.string.notif_body_new_route);

        nbb.j(squad)
                .v(new k_2.c_2().h(body))
                .i(body);

        nbb.h(pendingIntent);

        return squadId;
    }

    /**
     * Returns the squad id. The accept and decline bundles carry the same id as notificationId so
     * InvitationHandlerService can cancel this notification.
     */
    private int buildInviteNotification(k_2.e_2 nbb, Map<String, String> data) {
        String squad = data.get("squadname");
        String id = data.get("squadid");

        int squadId = Integer.parseInt(id);

        Intent intent = new Intent("LOAD_SQUADS");
        intent.putExtra("squadname", squad);
        intent.putExtra("squadid", id);

        Bundle bundleAc = new Bundle();
        // These constants must match the ones InvitationHandlerService checks. Any other value
        // skips the API call.
        bundleAc.putInt("action", InvitationHandlerService.ACCEPT);
        bundleAc.putInt("squad", Integer.parseInt(id));
        bundleAc.putInt("notificationId", squadId);
        Intent accIntent = new Intent(this, InvitationHandlerService.class);
        accIntent.setAction(getString(R.string.sl));
        accIntent.putExtras(bundleAc);
        PendingIntent acceptIntent = PendingIntent.getService(this, 0, accIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bundle bundleDec = new Bundle();
        bundleDec.putInt("action", InvitationHandlerService.DECLINE);
        bundleDec.putInt("squad", Integer.parseInt(id));
        bundleDec.putInt("notificationId", squadId);
        Intent decIntent = new Intent(this, InvitationHandlerService.class);
        // Extras don't count when pending intents are matched. This action keeps the decline
        // intent apart from the accept intent and from other squads' declines, even though all of
        // them use request code 0.
        decIntent.setAction(id + ":" + squad);
        decIntent.putExtras(bundleDec);
        PendingIntent declineIntent = PendingIntent.getService(this, 0, decIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String body = getString(R.string.notif_body_new_invite, squad);

        nbb.j(getString(R.string.notif_title_new_invite))
                .v(new k_2.c_2().h(body))
                .i(body)
                .a(R.drawable.ic_thumb_up_black_24dp, getString(R.string.button_accept), acceptIntent)
                .a(R.drawable.ic_thumb_down_black_24dp, getString(R.string.button_decline), declineIntent);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, squadId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        nbb.h(pendingIntent);

        return squadId;
    }

    @Override
    public void r(T_2 remoteMessage) {
        Map<String, String> data = remoteMessage.a();

        String type = data.get("type");
        if (type == null) return;

        int notifId;
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        k_2.e_2 nbb = new k_2.e_2(this, "");
        nbb.t(R.drawable.ic_group_white_24dp)
                .g(a_2.c(this, R.color.colorPrimaryDark))
                .x(new long[]{0, 200, 150, 200})
                .e(true);

        switch (type) {
            case "invite":

                nbb.f("notif_ch_invite");
                nbb.r(NotificationManager.IMPORTANCE_DEFAULT);
                nbb.o(Color.YELLOW, 1000, 2000);
                notifId = buildInviteNotification(nbb, data);

                break;
            case "route":

                nbb.f("notif_ch_route");
                nbb.r(NotificationManager.IMPORTANCE_HIGH);
                nbb.o(Color.RED, 1000, 2000);
                notifId = buildRouteNotification(nbb, data);

                break;
            default:

                return;
        }


        // Invites and routes both use the squad id as notification id, so one for a squad replaces
        // the other.
        Notification notif = nbb.b();
        mNotificationManager.notify(notifId, notif);
    }

    @Override
    public void t(String token) {
        super.t(token);

        // Re-register the token:
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
