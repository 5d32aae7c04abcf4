package com.vallerio.bt_bulb.web.model;

import java.util.List;

/**
 * One reply per bulb that the command reached; data holds the reply bytes in hex.
 */
public class CommandResponse extends BaseControllerResponse {
    public List<Reply> responses;

    public static class Reply {
        public String data;
    }
}
