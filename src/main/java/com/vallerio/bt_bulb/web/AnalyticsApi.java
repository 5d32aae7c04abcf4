/*
 * Declares one GET that reports a metric through query parameters. Retrofit appends each @Query
 * after the fixed value=1 in the path and leaves out any null String. userLifeDays is always sent,
 * since an int cannot be null.
 */
package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.BaseResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface AnalyticsApi {

    @GET("/465?value=1")
    Observable<BaseResponse> sendMetric(
            @Query("metric") String metricName,
            @Query("device") String device,
            @Query("targetType") String targetType,
            @Query("targetName") String targetName,
            @Query("userId") String userId,
            @Query("userEmail") String userEmail,
            @Query("userReg") String userReg,
            @Query("userLifeDays") int userLifeDays,
            @Query("userLastAt") String userLastAt,
            @Query("screen") String screen
    );
}
