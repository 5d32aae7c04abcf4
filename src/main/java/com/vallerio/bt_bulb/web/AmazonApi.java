/*
 * Declares a single form-encoded POST that sends a first name, last name, email and order id. It
 * returns a Call rather than an Observable, to match AmazonClient, which registers no RxJava
 * adapter.
 */
package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.AddCustomerResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.Call;

public interface AmazonApi {
    @FormUrlEncoded
    @POST("/api/smartbulb/addAmazonCustomer.php")
    Call<AddCustomerResponse> addAmazonCustomer(@Field("firstName") String firstName,
                                                              @Field("lastName") String lastName,
                                                              @Field("email") String email,
                                                              @Field("orderId") String orderId);
}
