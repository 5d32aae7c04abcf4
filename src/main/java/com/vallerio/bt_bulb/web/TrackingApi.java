package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.BaseResponse;

import retrofit2.b.f;
import retrofit2.b.o;
import retrofit2.b.t;
import retrofit2.b_2;

import rx.c_2;

public interface TrackingApi {

    /**
     * The path already fixes os and device_type; only the user and device_id values vary per call.
     */
    @f(a = "/track.vendor.devices?os=android&device_type=BTBULB")
    b_2<BaseResponse> trackDevice(@t(a = "user") String email, @t(a = "device_id") String deviceId);


    @f(a = "/trackBulbLog")
    b_2<BaseResponse> trackBulbLog(@t(a = "log") String log);

    @o(a = "/bulb_feedback")
    c_2<BaseResponse> sendBulbFeedback(@t(a = "feedback") String feedback, @t(a = "rate") int rate);
}
