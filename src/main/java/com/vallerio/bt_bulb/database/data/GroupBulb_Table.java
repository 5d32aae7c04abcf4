package com.vallerio.bt_bulb.database.data;

import com.raizlabs.android.dbflow.sql.language.a.Property;

/**
 * The columns of GroupBulb that queries name.
 */
public final class GroupBulb_Table {
    public static final Property<String> bulbAddress = new Property<>(GroupBulb.class, "bulbAddress");
    public static final Property<Integer> groupId = new Property<>(GroupBulb.class, "groupId");

    private GroupBulb_Table() {
    }
}
