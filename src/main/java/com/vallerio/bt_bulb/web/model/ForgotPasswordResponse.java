package com.vallerio.bt_bulb.web.model;

/**
 * status is "sent_email" once the reset mail is sent.
 */
public class ForgotPasswordResponse extends BaseControllerResponse {
    public String status;
}
