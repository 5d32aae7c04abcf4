/*
 * Builds one Retrofit instance for the account server when the class loads, and hands out a cached
 * AccountApi proxy created from it. Each request passes an OkHttp interceptor that reads the
 * shared token field and adds it as a token header when it is non-empty. Because of that, setToken
 * changes the header for later requests without rebuilding anything. Static fields initialise in
 * declaration order, so interceptor and client must stay declared above retrofit, whose
 * initialiser calls createClient.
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

public class AccountClient {
    public static final String TAG = "AccountClient";
    /**
     * Volatile so that a value set on one thread is seen by the interceptor on OkHttp's request
     * threads. A null or empty value means no header is sent.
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

        if (!TextUtils.isEmpty(token)) {
            builder.addHeader("token", token);
        }
        return chain.proceed(builder.build());
    };

    private static OkHttpClient client;

    private static OkHttpClient createClient(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE logs nothing. Because this interceptor is added before the token interceptor,
        // it would see requests without the token header.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(interceptor)
                .readTimeout(4L, TimeUnit.SECONDS)
                .build();
        return client;
    }

    private static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(ServerSetting.baseUrl("https://controller.example"))
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .client(createClient())
            .build();

    private static <T> T create(final Class<T> service) {
        return retrofit.create(service);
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
