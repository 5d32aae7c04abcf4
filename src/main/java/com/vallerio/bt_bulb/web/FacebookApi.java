/*
 * Declares one form-encoded POST that exchanges a Facebook access token for an AccountResponse.
 */
package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.AccountResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface FacebookApi {
    @FormUrlEncoded
    @POST("/fb/auth")
    Observable<AccountResponse> authenticateFacebook(    @Field("access_token") String facebookToken);
}
