/*
 * Declares the feedback endpoints: listing messages, storing one message and registering a push id
 * with an OS type. The two POSTs are form-encoded, so Retrofit drops a null field from the body.
 */
package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.ChatBaseResponse;
import com.vallerio.bt_bulb.web.model.MessagesResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import rx.Observable;

public interface FeedbackApi {
    @GET("/feedback/list")
    Observable<MessagesResponse> getMessages();

    @FormUrlEncoded
    @POST("/feedback/store")
    Observable<ChatBaseResponse> storeMessage(@Field("message") String message);

    @FormUrlEncoded
    @POST("/storeDevicePushId")
    Observable<ChatBaseResponse> storeDevicePushId(@Field("pushId") String pushId, @Field("osType") String osType);
}
