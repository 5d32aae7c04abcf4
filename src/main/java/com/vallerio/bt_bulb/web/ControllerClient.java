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

public class ControllerClient {
    public static final String TAG = "com.vallerio.bt_bulb.web.d";
    /**
     * The interceptor reads this on every request; volatile makes a setToken on one thread visible
     * to requests on others.
     */
    private static volatile String token;

    private static e createGson() {
        return new f()
                .a("yyyy-MM-dd'T'HH:mm:ssz")
                .a();
    }

    // Adds the session token header to each request when a token is set
    private static okhttp3.t interceptor = chain -> {
        y request = chain.a();

        y.a builder = request.e()
                .a(request.a())
                .a(request.b(), request.d());
        // A null or empty token sends no token header at all, rather than an empty one.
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
     * Static fields initialise in text order, so interceptor must stay declared above this line or
     * the client gets null.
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

    private static ControllerApi api;

    public static ControllerApi getApi(){
        if (api == null) {
            api = create(ControllerApi.class);
        }
        return api;
    }

    public static void setToken(String newToken) {
        token = newToken;
    }
}
