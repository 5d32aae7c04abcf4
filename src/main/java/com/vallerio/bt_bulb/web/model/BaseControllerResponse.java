package com.vallerio.bt_bulb.web.model;

/**
 * The controller server's answer: ok tells whether the request succeeded.
 */
public class BaseControllerResponse {
    public boolean ok;
}
