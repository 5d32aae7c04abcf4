package com.vallerio.bt_bulb.web.model;

/**
 * Nothing in the app reads or writes a field of it; its JSON body is an empty object.
 */
public class EmailVerificationResponse {
}
