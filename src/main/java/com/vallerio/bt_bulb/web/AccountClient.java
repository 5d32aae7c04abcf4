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

/**
 * Uses the same host as ControllerClient but a separate token field, so both setToken calls are
 * needed.
 */
public class AccountClient {
    public static final String TAG = "com.vallerio.bt_bulb.web.u";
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

        // A null or empty token adds no header, and getUser then carries nothing to identify the
        // user.
        if (!TextUtils.isEmpty(token)) {
            builder.b("token", token);
        }
        return chain.a(builder.b());
    };

    private static w client;

    private static w createClient(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.a(HttpLoggingInterceptor.Level.NONE);

        client = new w.a()
                .a(logging)
                .a(interceptor)
                .b(4L, TimeUnit.SECONDS)
                .a();
        return client;
    }

    /**
     * This must stay below interceptor because static fields initialise in text order and
     * createClient reads it.
     */
    private static m retrofit = new m.a()
            .a("https://controller.example")
            .a(a.a(createGson()))
            .a(g.a())
            .a(createClient())
            .a();

    private static <T> T create(final Class<T> service) {
        return retrofit.a(service);
    }

    private static AccountApi api;

    public static AccountApi getApi(){
        if (api == null) {
            api = create(AccountApi.class);
        }
        return api;
    }

    public static void setToken(String newToken) {
        token = newToken;
    }
}
