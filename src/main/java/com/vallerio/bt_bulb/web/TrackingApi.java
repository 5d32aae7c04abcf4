/*
 * Declares the tracking calls. The two Call methods run only through execute or enqueue, while
 * sendBulbFeedback runs on subscription. Fixed query values written in a path come before the
 * @Query values that Retrofit adds.
 */
package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.BaseResponse;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Call;

import rx.Observable;

public interface TrackingApi {

    @GET("/track.vendor.devices?os=android&device_type=BTBULB")
    Call<BaseResponse> trackDevice(@Query("user") String email, @Query("device_id") String deviceId);


    @GET("/trackBulbLog")
    Call<BaseResponse> trackBulbLog(@Query("log") String log);

    @POST("/bulb_feedback")
    Observable<BaseResponse> sendBulbFeedback(@Query("feedback") String feedback, @Query("rate") int rate);
}
