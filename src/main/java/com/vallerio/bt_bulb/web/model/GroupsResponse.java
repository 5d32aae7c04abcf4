package com.vallerio.bt_bulb.web.model;

/**
 * Nothing in the app reads more than the ok flag.
 */
public class GroupsResponse extends BaseControllerResponse {
}
