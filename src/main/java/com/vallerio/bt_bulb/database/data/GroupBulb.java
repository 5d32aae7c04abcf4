package com.vallerio.bt_bulb.database.data;

import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * One lamp's membership of one group.
 */
public class GroupBulb extends BaseModel {
    @PrimaryKey(autoincrement = true)
    public int id;
    public int groupId;
    public String bulbAddress;

    public void setBulb(Bulb bulb) {
        bulbAddress = bulb.address;
    }

    public void setGroup(Group group) {
        groupId = group.id;
    }
}
