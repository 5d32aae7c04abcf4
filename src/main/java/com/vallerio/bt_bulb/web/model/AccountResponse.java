package com.vallerio.bt_bulb.web.model;

import java.util.Date;

/**
 * The account server's answer: the session token and the user it belongs to.
 */
public class AccountResponse extends BaseControllerResponse {
    public String token;
    public User user;

    public static class User {
        public String id;
        public String name;
        public String email;
        public Date createdAt;
        public int daysLife;
    }
}
