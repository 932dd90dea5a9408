/*
 * Keeps one process-wide ApiService built with Retrofit and OkHttp, plus the default shared
 * preferences that hold the session token. init must run before getApi, which otherwise returns
 * null, and before isLoggedIn, which reads the preferences. Later calls to init keep the existing
 * instance. Each request carries the token in the x-access-token header.
 */
package app.network;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Interceptor;

import retrofit2.Retrofit;

import app.json.converter.JsonConverterFactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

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
     * The preferences and the service are checked separately, so a second call with another
     * context replaces neither.
     */
    public static void init(Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if (apiInstance != null) {
            return;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("api.url", "https://api.example/"))
                .addConverterFactory(JsonConverterFactory.createDefault())
                // Callbacks run on the main thread, as Retrofit's Android default does, also on a
                // VM that doesn't say it is Android.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .client(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                    // Attach the stored session token to every request
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws java.io.IOException {
                        // The token is read for each request, so one saved after login is used
                        // without rebuilding the client; with none stored, an empty header is
                        // sent.
                        String token = getToken();
                        return chain.proceed(chain.request()
                                .newBuilder()
                                .header("x-access-token", token == null ? "" : token)
                                .build());
                    }
                }).build())
                .build();

        apiInstance = retrofit.create(ApiService.class);
    }
}
