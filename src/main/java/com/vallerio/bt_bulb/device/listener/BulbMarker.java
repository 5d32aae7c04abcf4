/*
 * Declares no members, so implementing it adds only a type tag with no obligations.
 */
package com.vallerio.bt_bulb.device.listener;

public interface BulbMarker {
}
