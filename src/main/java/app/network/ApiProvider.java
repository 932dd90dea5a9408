package app.network;

import P2.C_2;
import P2.H_2;
import P2.z_2;

import a3.M_2;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * init must run before getApi or isLoggedIn, because the API instance and the preferences are null
 * until then.
 */
public abstract class ApiProvider {
    private static SharedPreferences preferences;
    private static ApiService apiInstance;

    public static ApiService getApi() {
        return apiInstance;
    }

    private static String getToken() {
        return preferences.getString("token", null);
    }

    public static boolean isLoggedIn() {
        return getToken() != null;
    }

    /**
     * Repeated calls keep the first preferences and the first API instance.
     */
    public static void init(Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if (apiInstance != null) {
            return;
        }

        M_2 retrofit = new M_2.b_2()
                .c("https://api.example/")
                .a(b3.a_2.f())
                .f(new C_2.b_2().a(new z_2() {
                    // Attach the stored session token to every request
                    @Override
                    public H_2 a(z_2.a_2 chain) {
                        // The token is read on every request, so a login or logout takes effect
                        // without rebuilding the client. With no token, the header is still sent
                        // with an empty value.
                        String token = getToken();
                        return chain.c(chain.a()
                                .g()
                                .b("x-access-token", token == null ? "" : token)
                                .a());
                    }
                }).b())
                .d();

        apiInstance = retrofit.b(ApiService.class);
    }
}
