package com.vallerio.bt_bulb.web;

import android.text.TextUtils;

import com.google.gson.e;
import com.google.gson.f;

import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.w;
import okhttp3.y;

import retrofit2.a.a.a;
import retrofit2.adapter.rxjava.g;
import retrofit2.m;

public class FacebookClient {

    public static final String TAG = "r";

    /**
     * Set through setToken and read by the interceptor on every request; volatile carries it
     * across threads.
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

        // A null or empty token means the token header is skipped, not sent blank.
        if (!TextUtils.isEmpty(token))
            builder.b("token", token);

        return chain.a(builder.b());
    };

    private static w client;

    private static w createClient(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.a(HttpLoggingInterceptor.Level.NONE);

        client = new w.a()
                .a(logging)
                .a(interceptor)
                .b(1, TimeUnit.SECONDS)
                .a();
        return  client;
    }

    /**
     * Shares its host with EmailVerificationClient but keeps its own token, so each needs its own
     * setToken.
     */
    private static m retrofit = new m.a()
            .a("https://accounts.example/")
            .a(a.a(createGson()))
            .a(g.a())
            .a(createClient())
            .a();

    private static <T> T create(final Class<T> service) {
        return retrofit.a(service);
    }

    private static FacebookApi api;

    public static FacebookApi getApi() {
        if (api == null) {
            api = create(FacebookApi.class);
        }
        return api;
    }

    public static synchronized void setToken(String newToken) {
        token = newToken;
    }
}
