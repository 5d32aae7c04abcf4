/*
 * Builds the Retrofit instance for the metrics server and caches an AnalyticsApi proxy. An
 * interceptor rebuilds each request, adding two fixed query parameters after the ones Retrofit
 * already set, so a sendMetric URL ends in &screen=<value>&version=0.0.23&deviceType=android.
 * Response dates are parsed with a date-only pattern. No timeout is set, so OkHttp's ten-second
 * defaults apply.
 */
package com.vallerio.bt_bulb.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.HttpUrl;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.Retrofit;

public class AnalyticsClient {
    private static Gson createGson() {
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .create();
    }

    // Appends the app version and device type to every request's query
    private static okhttp3.Interceptor interceptor = chain -> {
        Request request = chain.request();

        HttpUrl.Builder httpUrlBuilder = request
                .url()
                .newBuilder();

        // addQueryParameter appends rather than replaces, so a request that already carries
        // version or deviceType would send that name twice.
        httpUrlBuilder.addQueryParameter("version", "0.0.23");
        httpUrlBuilder.addQueryParameter("deviceType", "android");

        HttpUrl url = httpUrlBuilder
                .build();

        Request.Builder builder = request.newBuilder()
                .url(url)
                .method(request.method(), request.body());

        return chain.proceed(builder.build());
    };

    private static OkHttpClient createClient(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        return new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(interceptor)
                .build();
    }

    private static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(ServerSetting.baseUrl("https://metrics.example/"))
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .client(createClient())
            .build();

    private static <T> T create(final Class<T> service) {
        return retrofit.create(service);
    }

    private static AnalyticsApi api;

    public static AnalyticsApi getApi(){
        if (api == null) {
            api = create(AnalyticsApi.class);
        }
        return api;
    }
}
