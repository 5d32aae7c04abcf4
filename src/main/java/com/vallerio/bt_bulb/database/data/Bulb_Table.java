package com.vallerio.bt_bulb.database.data;

import com.raizlabs.android.dbflow.sql.language.a.Property;

/**
 * The columns of Bulb that queries name.
 */
public final class Bulb_Table {
    public static final Property<String> address = new Property<>(Bulb.class, "address");
    public static final Property<String> remoteId = new Property<>(Bulb.class, "remoteId");
    public static final Property<Integer> type = new Property<>(Bulb.class, "type");

    private Bulb_Table() {
    }
}
