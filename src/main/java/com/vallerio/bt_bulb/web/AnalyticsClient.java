package com.vallerio.bt_bulb.web;

import com.google.gson.e;
import com.google.gson.f;

import okhttp3.HttpUrl;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.w;
import okhttp3.y;

import retrofit2.a.a.a;
import retrofit2.adapter.rxjava.g;
import retrofit2.m;

public class AnalyticsClient {
    /**
     * Date-only pattern, unlike the time-and-zone pattern the other clients use.
     */
    private static e createGson() {
        return new f()
                .a("yyyy-MM-dd")
                .a();
    }

    // Appends the app version and device type to every request's query
    private static okhttp3.t interceptor = chain -> {
        y request = chain.a();

        HttpUrl.Builder httpUrlBuilder = request
                .a()
                .o();

        // The version string is a literal here and does not follow the app build, so it must be
        // updated by hand.
        httpUrlBuilder.a("version", "0.0.23");
        httpUrlBuilder.a("deviceType", "android");

        HttpUrl url = httpUrlBuilder
                .c();

        y.a builder = request.e()
                .a(url)
                .a(request.b(), request.d());

        return chain.a(builder.b());
    };

    private static w createClient(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.a(HttpLoggingInterceptor.Level.NONE);

        return new w.a()
                .a(logging)
                .a(interceptor)
                .a();
    }

    /**
     * Declared after interceptor so that field is already set when createClient runs during static
     * initialisation.
     */
    private static m retrofit = new m.a()
            .a("https://metrics.example/")
            .a(a.a(createGson()))
            .a(g.a())
            .a(createClient())
            .a();

    private static <T> T create(final Class<T> service) {
        return retrofit.a(service);
    }

    private static AnalyticsApi api;

    public static AnalyticsApi getApi(){
        if (api == null) {
            api = create(AnalyticsApi.class);
        }
        return api;
    }
}
