package com.vallerio.bt_bulb.web;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.e;
import com.google.gson.f;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.w;
import okhttp3.y;

import retrofit2.a.a.a;
import retrofit2.adapter.rxjava.g;
import retrofit2.m;

public class FeedbackClient {
    public static final String TAG = "com.vallerio.bt_bulb.web.g";
    /**
     * Volatile so that requests on any thread see the latest value passed to setToken.
     */
    private static volatile String token;

    private static e createGson() {
        return new f()
                .a("yyyy-MM-dd'T'HH:mm:ssz")
                .a();
    }

    private static okhttp3.t interceptor = chain -> {
        y request = chain.a();

        y.a builder = request.e()
                .a(request.a())
                .a(request.b(), request.d());

        Log.d(TAG, "Trying to intercept token");

        // With no token the request still goes out, is only logged, and carries no token header.
        if (!TextUtils.isEmpty(token)) {
            builder.b("token", token);
        } else {
            Log.d(TAG, "Token empty");
        }

        return chain.a(builder.b());
    };

    private static w client;

    private static w createClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.a(HttpLoggingInterceptor.Level.NONE);

        client = new w.a()
                .a(logging)
                .a(interceptor)
                .a();

        return client;
    }

    /**
     * This must follow interceptor in the file because static fields initialise top to bottom.
     */
    private static m retrofit = new m.a()
            .a("https://feedback.example")
            .a(a.a(createGson()))
            .a(g.a())
            .a(createClient())
            .a();

    private static <T> T create(final Class<T> service) {
        return retrofit.a(service);
    }

    private static FeedbackApi api;

    public static FeedbackApi getApi() {
        if (api == null) {
            api = create(FeedbackApi.class);
        }
        return api;
    }

    public static void setToken(String newToken) {
        // The log line never includes the token value itself.
        Log.d(TAG, "Token SET");
        token = newToken;
    }
}
