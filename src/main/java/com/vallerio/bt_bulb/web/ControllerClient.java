/*
 * Builds one Retrofit instance for the controller server when the class loads, and caches a
 * ControllerApi proxy created from it. Requests pass the logging interceptor and then the token
 * interceptor, which reads the shared token on every call. Because of that, setToken takes effect
 * on the next request without rebuilding the client. interceptor and client must stay declared
 * above retrofit, whose initialiser runs createClient.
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

public class ControllerClient {
    public static final String TAG = "ControllerClient";
    /**
     * Volatile so that a value written by setToken is visible to OkHttp's worker threads.
     * TextUtils.isEmpty treats null and "" alike, so either one stops the header.
     */
    private static volatile String token;

    private static Gson createGson() {
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssz")
                .create();
    }

    // Adds the session token header to each request when a token is set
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
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Also stored in the static client field. A read that stalls more than four seconds fails
        // the call with a timeout error on the Observable.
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
