package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.AccountResponse;

import retrofit2.b.c;
import retrofit2.b.e;
import retrofit2.b.o;

import rx.c_2;

public interface FacebookApi {
    /**
     * The caller's token goes out under the name access_token.
     */
    @e
    @o(a = "/fb/auth")
    c_2<AccountResponse> authenticateFacebook(    @c(a = "access_token") String facebookToken);
}
