package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.BaseResponse;

import retrofit2.b.f;
import retrofit2.b.t;

import rx.c_2;

public interface AnalyticsApi {

    /**
     * The leading slash resolves against the host root; value=1 is fixed, and AnalyticsClient adds
     * version and deviceType.
     */
    @f(a = "/465?value=1")
    c_2<BaseResponse> sendMetric(
            @t(a = "metric") String metricName,
            @t(a = "device") String device,
            @t(a = "targetType") String targetType,
            @t(a = "targetName") String targetName,
            @t(a = "userId") String userId,
            @t(a = "userEmail") String userEmail,
            @t(a = "userReg") String userReg,
            @t(a = "userLifeDays") int userLifeDays,
            @t(a = "userLastAt") String userLastAt,
            @t(a = "screen") String screen
    );
}
