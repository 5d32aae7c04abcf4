package com.vallerio.bt_bulb.web;

import com.vallerio.bt_bulb.web.model.BaseControllerResponse;
import com.vallerio.bt_bulb.web.model.BulbsResponse;
import com.vallerio.bt_bulb.web.model.CommandResponse;
import com.vallerio.bt_bulb.web.model.GroupBulbsRequest;
import com.vallerio.bt_bulb.web.model.GroupRequest;
import com.vallerio.bt_bulb.web.model.GroupsResponse;
import com.vallerio.bt_bulb.web.model.RemoteBulb;
import com.vallerio.bt_bulb.web.model.SendCommandRequest;

import java.util.List;

import retrofit2.b.a;
import retrofit2.b.b;
import retrofit2.b.f;
import retrofit2.b.o;
import retrofit2.b.p;
import retrofit2.b.t;

import rx.c_2;

public interface ControllerApi {
    @f(a = "/bulbs")
    c_2<BulbsResponse> getBulbs();

    /**
     * The /bulbs path serves three calls that differ only in their annotation, so changing the
     * annotation reroutes the call.
     */
    @p(a = "/bulbs")
    c_2<CommandResponse> sendCommand(@a SendCommandRequest body);

    @o(a = "/bulbs")
    c_2<CommandResponse> syncBulbs(@a List<RemoteBulb> body);

    @f(a = "/groups")
    c_2<GroupsResponse> getGroups();

    @o(a = "/groups")
    c_2<BaseControllerResponse> createGroup(@a GroupRequest body);

    @p(a = "/groups")
    c_2<BaseControllerResponse> updateGroup(@a GroupRequest body);

    @p(a = "/groupBulbs")
    c_2<CommandResponse> updateGroupBulbs(@a GroupBulbsRequest body);

    /**
     * The group to delete is passed as the id value, not as a body.
     */
    @b(a = "/groups")
    c_2<BaseControllerResponse> deleteGroup(@t(a = "id") String groupId);
}
