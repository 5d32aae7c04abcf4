package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.EmailVerificationResponse;

import retrofit2.b.f;

import rx.c_2;

public interface EmailVerificationApi {
    /**
     * There is no leading slash, so the path resolves under the base URL's /email/ segment.
     */
    @f(a = "verify")
    c_2<EmailVerificationResponse> verifyEmail();
}
