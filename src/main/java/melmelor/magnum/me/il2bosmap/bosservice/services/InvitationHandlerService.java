/*
 * Handles the Accept and Decline buttons on invite notifications. Each intent carries int extras
 * for action, squad and notification id. Decline calls rejectSquad and accept calls joinSquad.
 * Both calls are queued asynchronously, and their replies are ignored apart from printing
 * failures. The notification is cancelled right away, without waiting for the server.
 */
package melmelor.magnum.me.il2bosmap.bosservice.services;

import app.network.ApiProvider;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;

public class InvitationHandlerService extends IntentService {

    /**
     * Values of the "action" extra that AppListenerService writes into the button intents.
     */
    public static final int ACCEPT = 1;
    public static final int DECLINE = 0;

    public InvitationHandlerService() {
        super("InvitationHandlerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        System.out.println("Here by " + intent.getAction());

        int squadId = intent.getIntExtra("squad", -1);
        int notificationId = intent.getIntExtra("notificationId", -1);
        int action = intent.getIntExtra("action", -1);

        // -1 marks a missing extra; if any of the three is absent, no request is sent and the
        // notification stays.
        if (squadId == -1 || notificationId == -1 || action == -1) return;

        if (action == DECLINE) {
            ApiProvider.getApi().rejectSquad(squadId).enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        } else if (action == ACCEPT) {
            ApiProvider.getApi().joinSquad(squadId).enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }

        // This is reached for any action value other than -1, including values that match neither
        // ACCEPT nor DECLINE.
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

}
