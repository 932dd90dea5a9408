/*
 * Shows a login dialog where the user can either log in or register through the network API, and
 * keeps it open until the server answers. onCreateDialog builds an AlertDialog whose two buttons
 * get their click handlers only when it is shown. Each handler reads both fields, shows a progress
 * dialog the user cannot cancel, and enqueues a request stored in pendingCall. A successful login
 * passes the username and the server's response text to the LoginListener set through setListener,
 * then closes the fragment. A successful registration triggers the login button in code, so
 * registering runs straight on into logging in. Cancelling the dialog cancels whichever request
 * pendingCall holds last.
 */
package melmelor.magnum.me.il2bosmap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;
import melmelor.magnum.me.il2bosmap.entities.UserCredentials;

import app.network.ApiProvider;

public class LoginDialog extends DialogFragment {

    /**
     * Null until setListener is called; every callback checks it first, so with no listener the
     * outcome is shown only as a toast.
     */
    private LoginListener listener;
    private EditText usernameField;
    private EditText passwordField;
    /**
     * Holds only the most recent login or sign-up request; each button press overwrites it, so
     * onCancel can reach just that latest one.
     */
    private Call pendingCall;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Activity activity = getActivity();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null root is fine here because the AlertDialog becomes the view's parent through
        // setView.
        View view = inflater.inflate(R.layout.dialog_login, null);

        usernameField = (EditText)view.findViewById(R.id.username);
        passwordField = (EditText)view.findViewById(R.id.password);

        // The positive button logs in and the negative button registers; both are created with
        // null listeners, and the handlers are attached in the show listener below.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.generic_login)
                .setView(view)
                .setPositiveButton(R.string.generic_login, null)
                .setNegativeButton(R.string.generic_register, null)
                .create();

        // Buttons are wired after showing so the dialog stays open while a request runs
        dialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                AlertDialog alert = (AlertDialog) dialog;
                // Kept final so the registration callback can reuse it with callOnClick after a
                // successful sign-up.
                final Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);

                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The fields are read at click time, so a login chained from registration
                        // sends whatever the fields hold then; empty text is sent as is.
                        final String username = usernameField.getText().toString();
                        String password = passwordField.getText().toString();
                        // The progress dialog cannot be cancelled, so it only goes away when a
                        // callback dismisses it.
                        final ProgressDialog dialog = new ProgressDialog(activity);

                        dialog.setMessage(getString(R.string.login_progress));
                        dialog.setCancelable(false);
                        dialog.setIndeterminate(true);
                        dialog.show();

                        // The call is stored before it is enqueued, so onCancel can stop it while
                        // it is still running.
                        pendingCall = ApiProvider.getApi().login(new UserCredentials(username, password));
                        pendingCall.enqueue(new Callback() {

                            @Override
                            public void onResponse(Call call, Response response) {

                                // An answer that comes after this dialog has gone, as on rotation,
                                // is dropped with the progress dialog's window.
                                if(!isAdded()) {
                                    return;
                                }
                                dialog.dismiss();
                                // Retrofit gives a null body for a non-2xx status, and wrapping
                                // the response in HttpException sends that case down the same
                                // failure path, with its error toast and onLoginFailed.
                                ServerResponse result = (ServerResponse) response.body();
                                if(result == null) {
                                    onFailure(call, new HttpException(response));
                                    return;
                                }
                                String msg;

                                if(result.isSuccess()) {
                                    msg = getString(R.string.login_success, username);
                                    if(listener != null) {
                                        // The server's response string is handed to the listener
                                        // as the token.
                                        listener.onLoginSuccess(username, result.getResponse());
                                    }
                                    // Only a successful login closes this dialog; a rejected login
                                    // leaves it open with the fields intact for another try.
                                    LoginDialog.this.dismiss();
                                } else {
                                    msg = "Error: " + result.getResponse();
                                    if(listener != null) {
                                        listener.onLoginFailed();
                                    }
                                }

                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {
                                // Uses the same guard as onResponse, so a failure that arrives
                                // after the fragment is detached is ignored.
                                if(!isAdded()) {
                                    return;
                                }
                                dialog.dismiss();
                                Toast.makeText(activity,
                                        R.string.login_error,
                                        Toast.LENGTH_SHORT).show();

                                if(listener != null) {
                                    listener.onLoginFailed();
                                }
                            }
                        });
                    }
                });

                // Registration follows the same steps as login, but calls signUp and never
                // notifies the listener.
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        final String username = usernameField.getText().toString();
                        String password = passwordField.getText().toString();
                        final ProgressDialog dialog = new ProgressDialog(activity);

                        dialog.setMessage(getString(R.string.register_progress));
                        dialog.setCancelable(false);
                        dialog.setIndeterminate(true);
                        dialog.show();

                        // This overwrites pendingCall, so cancelling now stops the sign-up rather
                        // than any earlier login.
                        pendingCall = ApiProvider.getApi().signUp(new UserCredentials(username, password));
                        pendingCall.enqueue(new Callback() {

                            @Override
                            public void onResponse(Call call, Response response) {

                                if(!isAdded()) {
                                    return;
                                }
                                dialog.dismiss();
                                ServerResponse result = (ServerResponse) response.body();
                                if(result == null) {
                                    onFailure(call, new HttpException(response));
                                    return;
                                }

                                String msg;

                                if(result.isSuccess()) {
                                    msg = getString(R.string.register_ok);
                                    // Clicking the login button in code reruns the login handler:
                                    // it starts a second progress dialog and a login request, and
                                    // pendingCall now points at that request.
                                    positiveButton.callOnClick();
                                } else {
                                    // A rejected registration keeps the dialog open and shows the
                                    // server's reason.
                                    msg = "Error: " + result.getResponse();
                                }

                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {
                                if(!isAdded()) {
                                    return;
                                }
                                // A failed registration is reported only by a toast, and the
                                // dialog stays open.
                                Toast.makeText(activity,
                                        R.string.register_error,
                                        Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        });
                    }
                });
            }
        });

        return dialog;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * onLoginFailed takes no arguments and fires both when the server rejects a login and when the
     * request itself fails.
     */
    public interface LoginListener {
        public void onLoginSuccess(String username, String token);
        public void onLoginFailed();
    }

    /**
     * Runs when the user cancels the dialog, for example with back; cancelling the stored call
     * stops a request that is still running.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        if(pendingCall != null) {
            pendingCall.cancel();
        }

        super.onCancel(dialog);
    }
}
