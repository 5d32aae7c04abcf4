/*
 * One GET with a relative path, which Retrofit resolves below the base URL's path.
 */
package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.EmailVerificationResponse;

import retrofit2.http.GET;

import rx.Observable;

public interface EmailVerificationApi {
    @GET("verify")
    Observable<EmailVerificationResponse> verifyEmail();
}
