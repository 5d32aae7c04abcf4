package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.AccountResponse;
import com.vallerio.bt_bulb.web.model.BaseControllerResponse;
import com.vallerio.bt_bulb.web.model.ForgotPasswordResponse;

import retrofit2.b.c;
import retrofit2.b.e;
import retrofit2.b.o;

import rx.c_2;

public interface AccountApi {
    /**
     * getUser takes no arguments, so the token header added by AccountClient alone identifies the
     * account.
     */
    @o(a = "/getUser")
    c_2<AccountResponse> getUser();

    @e
    @o(a = "/signin")
    c_2<AccountResponse> signIn(@c(a = "email") String email,
                                               @c(a = "password") String password);

    @e
    @o(a = "/signup")
    c_2<AccountResponse> signUp(@c(a = "email") String email,
                                               @c(a = "password") String password,
                                               @c(a = "name") String name);

    /**
     * updatePassword has no email argument either, so it also depends on the token header.
     */
    @e
    @o(a = "/updatePwd")
    c_2<BaseControllerResponse> updatePassword(@c(a = "oldPwd") String oldPwd,
                                               @c(a = "newPwd") String newPwd);

    @e
    @o(a = "/forgot")
    c_2<ForgotPasswordResponse> forgotPassword(@c(a = "email") String email);

    @e
    @o(a = "/logout")
    c_2<AccountResponse> logout(@c(a = "pushId") String pushId);
}
