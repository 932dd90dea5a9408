/*
 * Deletes this install's Firebase messaging token, blocking the IntentService worker thread until
 * deletion completes; failure or interruption is only printed.
 */
package melmelor.magnum.me.il2bosmap.bosservice.services;

import com.google.android.gms.tasks.Tasks;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutionException;

public class UnregistrationIntentService extends IntentService {

    public UnregistrationIntentService() {
        super("UnregistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Tasks.await(FirebaseMessaging.getInstance().deleteToken());
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

}
