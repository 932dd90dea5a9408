package melmelor.magnum.me.il2bosmap.bosservice.services;

import P0.l_2;

import app.network.ApiProvider;

import a3.L_2;
import a3.d_2;
import a3.f_2;

import android.app.IntentService;
import android.content.Intent;

import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;
import melmelor.magnum.me.il2bosmap.entities.Token;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Sends the current messaging token to the server.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    private void sendTokenToServer(String token) {
        // When not logged in, the token is dropped and this service doesn't retry.
        if (!ApiProvider.isLoggedIn()) return;
        ApiProvider.getApi().updateToken(new Token(token)).j(new f_2<ServerResponse>() {
            @Override
            public void a(d_2<ServerResponse> call, L_2<ServerResponse> response) {
            }

            @Override
            public void b(d_2<ServerResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any exception while getting the token ends here quietly, and nothing is sent.
        try {
            String token = l_2
                    .a(FirebaseMessaging.p().s());

            sendTokenToServer(token);
        } catch (Exception e) {
            // No token available; nothing is sent
        }
    }

}
