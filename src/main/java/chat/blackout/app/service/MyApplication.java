/*
 * Sets up process-wide state when the app starts: the Sugar ORM context, the analytics loggers,
 * the Retrofit api that other classes call through the static field, and a PinUtils lifecycle
 * callback. It also reports the stored user's id and push token to the server once, trying again
 * on every activity start until both values exist.
 */
package chat.blackout.app.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import chat.blackout.app.api.Api;
import chat.blackout.app.model.User;
import chat.blackout.app.utils.PinUtils;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.orm.SugarContext;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    private static final String MIXPANEL_TOKEN = "blackout-mixpanel-token";

    private static Context appContext;

    public static AppEventsLogger facebookLogger;
    public static MixpanelAPI mixpanelApi;
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Milliseconds the app may stay in the background before the PIN is asked again; set back to
     * PinUtils.DEFAULT_PIN_LOCK_DELAY after each return.
     */
    public static long pinLockDelay = PinUtils.DEFAULT_PIN_LOCK_DELAY;

    public static Api api;

    /**
     * Instance state, kept for the process by the single Application object.
     */
    private boolean userIdSent;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The API server's address: the system property blackout.api.url, or Api.API_URL.
     */
    public static String apiUrl() {
        return System.getProperty("blackout.api.url", Api.API_URL);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        pinLockDelay = PinUtils.DEFAULT_PIN_LOCK_DELAY;

        SugarContext.init(this);

        facebookLogger = AppEventsLogger.newLogger(this);
        mixpanelApi = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Built before the callbacks are registered and before sendUserIdAndToken runs, since both
        // use api.
        api = buildApi();

        registerActivityLifecycleCallbacks(new PinUtils() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Called before PinUtils handles the start, so a user or token that appeared since
                // launch is reported on the next activity start.
                sendUserIdAndToken();
                super.onActivityStarted(activity);
            }
        });

        sendUserIdAndToken();
    }

    private static Api buildApi() {
        // Api's annotations carry the absolute Api.API_URL: point such requests at apiUrl().
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String url = request.url().toString();
                    String target = apiUrl();
                    // For example, a request for Api.API_URL + "/x" is sent to apiUrl() + "/x".
                    // When the property is absent, both URLs are the same and the request passes
                    // unchanged.
                    if (url.startsWith(Api.API_URL) && !target.equals(Api.API_URL)) {
                        request = request.newBuilder()
                                .url(target + url.substring(Api.API_URL.length()))
                                .build();
                    }
                    return chain.proceed(request);
                })
                .build();

        // Retrofit needs a base URL ending in "/"; the scalars converter lets the interface work
        // with String bodies.
        return new Retrofit.Builder()
                .baseUrl(apiUrl() + "/")
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(Api.class);
    }

    /**
     * Sends the stored user's id and the push token, once, as soon as both are known.
     */
    private void sendUserIdAndToken() {
        // userIdSent is set before the request, so later calls return here even if that request
        // then fails; a failure is only logged.
        if (userIdSent) return;

        User user = User.getUser();
        // Without a stored user or a push token, nothing is sent and the flag stays false, so a
        // later call tries again.
        if (user == null) return;

        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null) return;

        userIdSent = true;
        api.PATCHUserIdAndToken(String.valueOf(user.getIdentifier()), token).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.w(TAG, "PATCHUserIdAndToken failed", t);
            }
        });
    }
}
