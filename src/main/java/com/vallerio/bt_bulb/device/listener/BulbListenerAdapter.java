/*
 * Implements every BulbListener callback as a no-op, so subclasses such as the one in
 * BulbCommander override only what they need.
 */
package com.vallerio.bt_bulb.device.listener;

import com.vallerio.bt_bulb.database.data.Bulb;

public class BulbListenerAdapter implements BulbListener {
	@Override
	public void onConnected(Bulb bulb) {
	}

	@Override
	public void onInputData(Bulb bulb, byte[] data) {

	}

	@Override
	public void onError(Throwable e) {

	}

	@Override
	public void onDisconnected(Bulb bulb) {

	}
}
