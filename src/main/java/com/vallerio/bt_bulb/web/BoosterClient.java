/*
 * Builds the Retrofit instance for the tracking server and caches a TrackingApi proxy. It adds no
 * header or URL rewriting. Its connect and read timeouts are two minutes each, far longer than the
 * other clients use, so a slow server holds a call open that long before it fails.
 */
package com.vallerio.bt_bulb.web;

import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.OkHttpClient;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.Retrofit;

public class BoosterClient {
    private static okhttp3.Interceptor createLoggingInterceptor(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        return logging;
    }

    /**
     * Built once when the class loads and used for every TrackingApi call.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(createLoggingInterceptor())
            .readTimeout(120L, TimeUnit.SECONDS)
            .connectTimeout(120L, TimeUnit.SECONDS)
            .build();

    /**
     * The RxJava adapter serves the Observable method in TrackingApi, while methods returning Call
     * use Retrofit's built-in adapter.
     */
    private static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(ServerSetting.baseUrl("https://tracking.example"))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build();


    private static <T> T create(final Class<T> service) {
        return retrofit.create(service);
    }

    private static TrackingApi trackingApi;

    public static TrackingApi getTrackingApi(){
        if (trackingApi == null) {
            trackingApi = create(TrackingApi.class);
        }
        return trackingApi;
    }
}
