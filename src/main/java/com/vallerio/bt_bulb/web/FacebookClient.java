/*
 * Builds the Retrofit instance for the accounts server and caches a FacebookApi proxy. Because
 * authenticateFacebook's path starts with a slash, it resolves from the host root. An interceptor
 * copies each request and adds the shared token as a token header when one is set, including on
 * the authenticateFacebook call itself.
 */
package com.vallerio.bt_bulb.web;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.Retrofit;

public class FacebookClient {

    public static final String TAG = "FacebookClient";

    /**
     * Volatile. setToken writes it under the class lock and the interceptor reads it without that
     * lock on each request, so a new value applies from the next call.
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

        // TextUtils.isEmpty is true for both null and "", so either value sends the request with
        // no token header.
        if (!TextUtils.isEmpty(token))
            builder.addHeader("token", token);

        return chain.proceed(builder.build());
    };

    private static OkHttpClient client;

    private static OkHttpClient createClient(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(interceptor)
                .readTimeout(1, TimeUnit.SECONDS)
                .build();
        return  client;
    }

    private static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(ServerSetting.baseUrl("https://accounts.example/"))
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .client(createClient())
            .build();

    private static <T> T create(final Class<T> service) {
        return retrofit.create(service);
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
