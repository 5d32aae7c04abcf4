package com.vallerio.bt_bulb.database;

import com.raizlabs.android.dbflow.sql.language.q;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Group;
import com.vallerio.bt_bulb.database.data.GroupBulb;
import com.vallerio.bt_bulb.database.data.Mode;

/**
 * The user's own data in the app's database: lamps, groups and modes.
 */
public class UserStorage {
    private static final Class<?>[] TABLES = {Bulb.class, Group.class, GroupBulb.class, Mode.class};

    /** Empties the user's tables. */
    public void clear() {
        for (Class<?> table : TABLES) {
            q.a().a(table).a().k();
        }
    }
}
