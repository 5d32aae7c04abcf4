/*
 * Builds a Retrofit instance for the email verification service when the class loads, and caches
 * an EmailVerificationApi proxy. The interceptor copies each request and adds the shared token as
 * a token header when it is neither null nor empty. The URL given to ServerSetting.baseUrl carries
 * a path, and EmailVerificationApi's relative path is resolved below whatever base comes back.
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

public class EmailVerificationClient {

    public static final String TAG = "EmailVerificationClient";

    /**
     * Volatile. setToken also writes it under the class lock, while the interceptor reads it
     * without locking on each request.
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

        // TextUtils.isEmpty is true for both null and "", so in either case the request proceeds
        // unchanged.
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
            .baseUrl(ServerSetting.baseUrl("https://accounts.example/email/"))
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .client(createClient())
            .build();

    private static <T> T create(final Class<T> service) {
        return retrofit.create(service);
    }

    private static EmailVerificationApi api;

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
