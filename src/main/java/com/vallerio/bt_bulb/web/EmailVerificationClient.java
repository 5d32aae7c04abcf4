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

public class EmailVerificationClient {

    public static final String TAG = "o";

    /**
     * setToken writes this under the class lock, but the interceptor reads it without the lock;
     * volatile is what makes the read see the write.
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

        // A null or empty token leaves the request without a token header.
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
     * The trailing slash here and the relative path in EmailVerificationApi together give
     * /email/verify.
     */
    private static m retrofit = new m.a()
            .a("https://accounts.example/email/")
            .a(a.a(createGson()))
            .a(g.a())
            .a(createClient())
            .a();

    private static <T> T create(final Class<T> service) {
        return retrofit.a(service);
    }

    private static EmailVerificationApi api;

    /**
     * Created on the first call and reused afterwards.
     */
    public static EmailVerificationApi getApi() {
        if (api == null) {
            api = create(EmailVerificationApi.class);
        }
        return api;
    }

    public static synchronized void setToken(String newToken) {
        token = newToken;
    }
}
