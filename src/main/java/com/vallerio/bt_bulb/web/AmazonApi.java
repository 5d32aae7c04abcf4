package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.AddCustomerResponse;

import retrofit2.b.c;
import retrofit2.b.e;
import retrofit2.b.o;
import retrofit2.b_2;

public interface AmazonApi {
    /**
     * The names firstName, lastName, email and orderId are fixed by the annotations and must match
     * the PHP endpoint.
     */
    @e
    @o(a = "/api/smartbulb/addAmazonCustomer.php")
    b_2<AddCustomerResponse> addAmazonCustomer(@c(a = "firstName") String firstName,
                                                              @c(a = "lastName") String lastName,
                                                              @c(a = "email") String email,
                                                              @c(a = "orderId") String orderId);
}
