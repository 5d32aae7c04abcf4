package com.vallerio.bt_bulb.database.data;

import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A saved group of lamps of one type. Its members are the GroupBulb rows with its id; bulbs
 * holds them once loaded.
 */
public class Group extends BaseModel implements Serializable {
    @PrimaryKey(autoincrement = true)
    public int id;
    public String name;
    public int type;
    public String remoteId;
    public List<Bulb> bulbs = new ArrayList<>();
}
