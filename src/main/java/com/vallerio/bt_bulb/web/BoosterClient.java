package com.vallerio.bt_bulb.web;

import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.w;

import retrofit2.a.a.a;
import retrofit2.adapter.rxjava.g;
import retrofit2.m;

/**
 * Holds one shared instance for TrackingApi; nothing here attaches a token, unlike the other
 * clients.
 */
public class BoosterClient {
    private static okhttp3.t createLoggingInterceptor(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // NONE keeps the logger registered but has it write nothing.
        logging.a(HttpLoggingInterceptor.Level.NONE);
        return logging;
    }

    /**
     * Declared before retrofit because static fields initialise in text order; moved below it,
     * retrofit would read null.
     */
    private static final w client = new w.a()
            .a(createLoggingInterceptor())
            .b(120L, TimeUnit.SECONDS)
            .a(120L, TimeUnit.SECONDS)
            .a();

    private static m retrofit = new m.a()
            .a("https://tracking.example")
            .a(g.a())
            .a(a.a())
            .a(client)
            .a();


    private static <T> T create(final Class<T> service) {
        return retrofit.a(service);
    }

    private static TrackingApi trackingApi;

    public static TrackingApi getTrackingApi(){
        if (trackingApi == null) {
            trackingApi = create(TrackingApi.class);
        }
        return trackingApi;
    }
}
