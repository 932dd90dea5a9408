/*
 * Sends the current Firebase messaging token to the server. onHandleIntent blocks its worker
 * thread on getToken, then sendTokenToServer posts the token wrapped in a Token. That happens only
 * while ApiProvider reports a logged-in user; otherwise the token is dropped.
 */
package melmelor.magnum.me.il2bosmap.bosservice.services;

import com.google.android.gms.tasks.Tasks;

import app.network.ApiProvider;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import android.app.IntentService;
import android.content.Intent;

import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;
import melmelor.magnum.me.il2bosmap.entities.Token;

import com.google.firebase.messaging.FirebaseMessaging;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    private void sendTokenToServer(String token) {
        // A logged-out user gets no request, and nothing is stored, so this service has to run
        // again after login for the token to reach the server.
        if (!ApiProvider.isLoggedIn()) return;
        ApiProvider.getApi().updateToken(new Token(token)).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Tasks.await must not run on the main thread; IntentService calls onHandleIntent on
            // its own worker thread.
            String token = Tasks
                    .await(FirebaseMessaging.getInstance().getToken());

            sendTokenToServer(token);
        } catch (Exception e) {
            // No token available; nothing is sent
        }
    }

}
