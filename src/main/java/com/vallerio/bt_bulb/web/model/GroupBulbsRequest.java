package com.vallerio.bt_bulb.web.model;

import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * A group's membership: the group by remote id and name, its lamps by address.
 */
public class GroupBulbsRequest {
    public String group;
    public String name;
    public List<String> bulbs = new ArrayList<>();

    public GroupBulbsRequest(Group group, List<Bulb> bulbs) {
        this.group = group.remoteId;
        this.name = group.name;
        for (Bulb bulb : bulbs) {
            this.bulbs.add(bulb.address);
        }
    }
}
