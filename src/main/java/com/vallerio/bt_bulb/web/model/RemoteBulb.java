/*
 * Builds the server's copy of a lamp from its remote id, address and name.
 */
package com.vallerio.bt_bulb.web.model;

import com.vallerio.bt_bulb.database.data.Bulb;

/**
 * The server's copy of a lamp.
 */
public class RemoteBulb {
    public String id;
    public String address;
    public String name;

    public RemoteBulb(Bulb bulb) {
        // The lamp's remote id becomes this copy's id.
        this.id = bulb.remoteId;
        this.address = bulb.address;
        this.name = bulb.name;
    }
}
