package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.ChatBaseResponse;
import com.vallerio.bt_bulb.web.model.MessagesResponse;

import retrofit2.b.c;
import retrofit2.b.e;
import retrofit2.b.f;
import retrofit2.b.o;

import rx.c_2;

public interface FeedbackApi {
    @f(a = "/feedback/list")
    c_2<MessagesResponse> getMessages();

    @e
    @o(a = "/feedback/store")
    c_2<ChatBaseResponse> storeMessage(@c(a = "message") String message);

    @e
    @o(a = "/storeDevicePushId")
    c_2<ChatBaseResponse> storeDevicePushId(@c(a = "pushId") String pushId, @c(a = "osType") String osType);
}
