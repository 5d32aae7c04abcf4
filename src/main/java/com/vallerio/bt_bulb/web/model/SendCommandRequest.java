package com.vallerio.bt_bulb.web.model;

import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Group;
import com.vallerio.bt_bulb.utils.ByteUtils;

/**
 * A frame (with its checksum) for the controller to pass to one bulb, by address, or to a group,
 * by its remote id. The bytes travel in hex.
 */
public class SendCommandRequest {
    public String data;
    public String bulb;
    public String group;

    public SendCommandRequest(byte[] data, Bulb bulb) {
        this.data = ByteUtils.toHex(data);
        this.bulb = bulb.address;
    }

    public SendCommandRequest(byte[] data, Group group) {
        this.data = ByteUtils.toHex(data);
        this.group = group.remoteId;
    }
}
