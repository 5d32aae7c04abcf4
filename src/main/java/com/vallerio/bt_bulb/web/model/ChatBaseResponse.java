package com.vallerio.bt_bulb.web.model;

/**
 * The feedback server reports success under its own name, not ok.
 */
public class ChatBaseResponse {
    public boolean success;
}
