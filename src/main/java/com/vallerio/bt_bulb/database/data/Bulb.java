package com.vallerio.bt_bulb.database.data;

import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.Serializable;

/**
 * A lamp, stored by its MAC address. Two bulbs are equal when their addresses are.
 */
public class Bulb extends BaseModel implements Serializable {
    @PrimaryKey
    public String address;
    public String name;
    public String defaultName;
    public String model;
    public String version;
    public String remoteId;
    public String wifiAddress;
    public int type;
    public long createdAt;
    public boolean isDirect;
    public BulbInfo info = new BulbInfo();
    public transient boolean isConnected;

    public Bulb() {
    }

    public Bulb(String address) {
        this.address = address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Bulb && address != null && address.equals(((Bulb) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
