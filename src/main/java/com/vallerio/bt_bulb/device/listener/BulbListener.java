/*
 * Callbacks that report a bulb's connection, incoming bytes, errors and disconnection.
 */
package com.vallerio.bt_bulb.device.listener;

import com.vallerio.bt_bulb.database.data.Bulb;

public interface BulbListener {
	void onConnected(Bulb bulb);

	void onInputData(Bulb bulb, byte[] data);

	void onError(Throwable e);

	void onDisconnected(Bulb bulb);
}
