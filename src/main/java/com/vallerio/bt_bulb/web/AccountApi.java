/*
 * Declares the account endpoints as Retrofit methods. Each returns an RxJava Observable that sends
 * its request when subscribed and emits the parsed response. Every path starts with a slash, so it
 * resolves from the host root rather than below any path in the base URL.
 */
package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.AccountResponse;
import com.vallerio.bt_bulb.web.model.BaseControllerResponse;
import com.vallerio.bt_bulb.web.model.ForgotPasswordResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface AccountApi {
    /**
     * Takes no parameters, so the POST goes out with an empty body, and the user can only be
     * identified by the token header that AccountClient's interceptor adds.
     */
    @POST("/getUser")
    Observable<AccountResponse> getUser();

    @FormUrlEncoded
    @POST("/signin")
    Observable<AccountResponse> signIn(@Field("email") String email,
                                               @Field("password") String password);

    @FormUrlEncoded
    @POST("/signup")
    Observable<AccountResponse> signUp(@Field("email") String email,
                                               @Field("password") String password,
                                               @Field("name") String name);

    @FormUrlEncoded
    @POST("/updatePwd")
    Observable<BaseControllerResponse> updatePassword(@Field("oldPwd") String oldPwd,
                                               @Field("newPwd") String newPwd);

    @FormUrlEncoded
    @POST("/forgot")
    Observable<ForgotPasswordResponse> forgotPassword(@Field("email") String email);

    @FormUrlEncoded
    @POST("/logout")
    Observable<AccountResponse> logout(@Field("pushId") String pushId);
}
