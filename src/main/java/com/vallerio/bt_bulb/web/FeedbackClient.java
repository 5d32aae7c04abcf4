/*
 * Builds the Retrofit instance for the feedback server and caches a FeedbackApi proxy. Every
 * request passes the interceptor, which writes a debug line to Logcat and then adds the shared
 * token as a token header when it is set. When no token is set it logs a second line instead, so
 * the log shows whether each call went out with a token. No timeouts are set, so OkHttp's
 * ten-second defaults apply.
 */
package com.vallerio.bt_bulb.web;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.Retrofit;

public class FeedbackClient {
    public static final String TAG = "FeedbackClient";
    /**
     * Volatile so that setToken's write on one thread is seen by the interceptor on OkHttp's
     * threads.
     */
    private static volatile String token;

    private static Gson createGson() {
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssz")
                .create();
    }

    private static okhttp3.Interceptor interceptor = chain -> {
        Request request = chain.request();

        Request.Builder builder = request.newBuilder()
                .url(request.url())
                .method(request.method(), request.body());

        Log.d(TAG, "Trying to intercept token");

        if (!TextUtils.isEmpty(token)) {
            builder.addHeader("token", token);
        } else {
            // Reached for null as well as "", since TextUtils.isEmpty covers both. The request
            // still proceeds, just without the header.
            Log.d(TAG, "Token empty");
        }

        return chain.proceed(builder.build());
    };

    private static OkHttpClient client;

    private static OkHttpClient createClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(interceptor)
                .build();

        return client;
    }

    private static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(ServerSetting.baseUrl("https://feedback.example"))
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .client(createClient())
            .build();

    private static <T> T create(final Class<T> service) {
        return retrofit.create(service);
    }

    private static FeedbackApi api;

    public static FeedbackApi getApi() {
        if (api == null) {
            api = create(FeedbackApi.class);
        }
        return api;
    }

    public static void setToken(String newToken) {
        // Logged before the assignment, for any value including null.
        Log.d(TAG, "Token SET");
        token = newToken;
    }
}
