/*
 * Declares the bulb and group endpoints. Request bodies are serialised to JSON by the Gson
 * converter that ControllerClient registers. Each method returns an Observable that runs its
 * request on subscription.
 */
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

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import rx.Observable;

public interface ControllerApi {
    /**
     * The /bulbs path serves three operations, told apart only by HTTP method: GET lists, PUT
     * sends a command and POST syncs a list.
     */
    @GET("/bulbs")
    Observable<BulbsResponse> getBulbs();

    @PUT("/bulbs")
    Observable<CommandResponse> sendCommand(@Body SendCommandRequest body);

    @POST("/bulbs")
    Observable<CommandResponse> syncBulbs(@Body List<RemoteBulb> body);

    @GET("/groups")
    Observable<GroupsResponse> getGroups();

    @POST("/groups")
    Observable<BaseControllerResponse> createGroup(@Body GroupRequest body);

    @PUT("/groups")
    Observable<BaseControllerResponse> updateGroup(@Body GroupRequest body);

    @PUT("/groupBulbs")
    Observable<CommandResponse> updateGroupBulbs(@Body GroupBulbsRequest body);

    @DELETE("/groups")
    Observable<BaseControllerResponse> deleteGroup(@Query("id") String groupId);
}
