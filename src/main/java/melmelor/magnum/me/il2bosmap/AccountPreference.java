/*
 * A settings row that stands for the signed-in account. Its persisted string is the account name,
 * and null means signed out. Both setup and updateAccount set the title, summary and click handler
 * from that name. Clicking while signed out checks Google Play services and hands sign-in to the
 * AccountListener. Clicking while signed in asks for confirmation, then clears the stored name and
 * token through saveToken. The listener must be set with setListener, or clicks do nothing beyond
 * the service check and dialog.
 */
package melmelor.magnum.me.il2bosmap;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class AccountPreference extends Preference {

    /**
     * May stay null; every use checks for null first.
     */
    private AccountListener listener;

    public AccountPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public AccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Reads the stored name under this preference's key. While signed out, the title stays as
     * declared in XML.
     */
    private void setup() {
        setPersistent(true);
        String authName = getPersistedString(null);

        if (authName != null) {
            setTitle(R.string.btn_logout);
            setSummary(authName);
        }

        boolean isLoggedIn = authName != null;

        setClickAction(!isLoggedIn);
        setSelectable(true);
    }

    /**
     * Replaces any earlier click listener, so calling it again switches the row between sign-in
     * and sign-out behaviour.
     */
    private void setClickAction(boolean logIn) {
        if (logIn) {
            setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    GoogleApiAvailability gpa = GoogleApiAvailability.getInstance();
                    int result = gpa.isGooglePlayServicesAvailable(getContext());

                    if (result != ConnectionResult.SUCCESS) {
                        if (gpa.isUserResolvableError(result)) {
                            // 9000 is the request code the error dialog reports back to the
                            // listener's activity.
                            if (listener != null) gpa.getErrorDialog(listener.getActivity(), result, 9000).show();
                        } else {
                            Toast.makeText(getContext(), R.string.gms_error, Toast.LENGTH_SHORT).show();
                        }
                        // Returning false marks the click as not handled when services are
                        // missing.
                        return false;
                    }
                    if (listener != null) listener.onLogin();
                    return true;
                }
            });
        } else {
            setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.btn_logout)
                            .setMessage(R.string.logout_confirm)
                            .setPositiveButton(R.string.btn_logout, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Passing nulls removes the persisted account name and stores
                                    // a null token. It also switches this row back to sign-in
                                    // behaviour through updateAccount.
                                    saveToken(null, null);
                                    if (listener != null) listener.onLogout();
                                }
                            })
                            .setNegativeButton(R.string.btn_cancel, null)
                            .show();

                    return true;
                }
            });
        }
    }

    public void setListener(AccountListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the name under this preference's key and the token under "token" in the same
     * SharedPreferences. It then refreshes the row and calls notifyChanged so the list redraws it.
     */
    public void saveToken(String accountName, String token) {
        persistString(accountName);
        getSharedPreferences().edit().putString("token", token).apply();
        updateAccount(accountName);
        notifyChanged();
    }

    /**
     * A null name shows the sign-in title with an empty summary. Any other value shows the
     * sign-out title with the name as summary.
     */
    public void updateAccount(String accountName) {
        if (accountName != null)
            setTitle(R.string.btn_logout);
        else
            setTitle(R.string.btn_login);

        setSummary(accountName);

        boolean isLoggedIn = accountName != null;
        setClickAction(!isLoggedIn);
        setSelectable(true);
    }

    /**
     * Implemented by the host screen. getActivity supplies the activity that shows the Play
     * services error dialog.
     */
    public interface AccountListener {
        Activity getActivity();
        void onLogin();
        void onLogout();
    }

}
