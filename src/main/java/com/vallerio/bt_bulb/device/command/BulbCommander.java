/*
 * Drives one bulb by building command frames and sending them over a direct Wi-Fi link or through
 * the remote controller API. A WifiConnection exists only when the bulb has a Wi-Fi address;
 * connect relays its callbacks to the stored listener and sets the connected flag. All commands
 * except requestInfo and requestVersion pass through sendBytesDelayed, which appends a checksum
 * and uses Wi-Fi while connected is true, else a SendCommandRequest for the bulb or group. Several
 * commands prepend turnOn through concat when info.isOn is false. requestInfo and requestVersion
 * use sendBytes, which always goes through the API and passes the reply to the listener.
 */
package com.vallerio.bt_bulb.device.command;

import android.text.TextUtils;
import android.util.Log;

import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Function;
import com.vallerio.bt_bulb.database.data.Group;
import com.vallerio.bt_bulb.database.data.Mode;
import com.vallerio.bt_bulb.database.data.Mood;
import com.vallerio.bt_bulb.database.data.Timer;
import com.vallerio.bt_bulb.device.BulbConnection;
import com.vallerio.bt_bulb.device.wifi.ProtocolCodec;
import com.vallerio.bt_bulb.device.wifi.WifiConnection;
import com.vallerio.bt_bulb.device.listener.BulbListener;
import com.vallerio.bt_bulb.device.listener.BulbListenerAdapter;
import com.vallerio.bt_bulb.events.BulbEvent;
import com.vallerio.bt_bulb.utils.ByteUtils;
import com.vallerio.bt_bulb.utils.ErrorActions;
import com.vallerio.bt_bulb.web.ControllerApi;
import com.vallerio.bt_bulb.web.ControllerClient;
import com.vallerio.bt_bulb.web.model.SendCommandRequest;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class BulbCommander implements BulbConnection {
	public static final String TAG = "BulbCommander";
	private final int wifiTimeout = 100;
	private ControllerApi api = ControllerClient.getApi();
	private BulbListener listener;
	/**
	 * Latest request subscription: sendRemote cancels the previous one before replacing it,
	 * sendBytes overwrites it without cancelling, and close cancels it.
	 */
	private Subscription subscription;
	private WifiConnection wifiConnection;
	private Bulb bulb;
	/**
	 * Set only by the Wi-Fi callbacks; decides the transport in sendBytesDelayed.
	 */
	private boolean connected;
	/**
	 * When set, remote requests address this group instead of the single bulb.
	 */
	private Group group;
	/**
	 * Delay in milliseconds for the internal subscription of status and state requests.
	 */
	private int remoteTimeout = 100;

	public BulbCommander(Bulb bulb) {
		this.bulb = bulb;
		// Without a Wi-Fi address connect only stores the listener, and every command goes through
		// the API.
		if (!TextUtils.isEmpty(bulb.wifiAddress)) {
			wifiConnection = new WifiConnection(bulb);
			wifiConnection.setOwner(this);
		}
	}

	@Override
	public void connect(boolean reuse, final BulbListener listener) {
		this.listener = listener;

		Log.d(TAG, "Trying to connect");

		if (wifiConnection == null) {
			return;
		}

		wifiConnection.connect(reuse, new BulbListenerAdapter() {
			@Override
			public void onConnected(Bulb bulb) {
				Log.d(TAG, "Wifi onConnected");
				bulb.isConnected = true;

				if (BulbCommander.this.listener != null) {
					BulbCommander.this.listener.onConnected(bulb);
				}

				connected = true;
			}

			@Override
			public void onDisconnected(Bulb bulb) {
				Log.d(TAG, "Wifi onDisconnected");
				bulb.isConnected = false;

				if (BulbCommander.this.listener != null) {
					BulbCommander.this.listener.onDisconnected(bulb);
				}

				connected = false;
			}

			@Override
			public void onInputData(Bulb bulb, byte[] data) {
				Log.d(TAG, "Wifi onInputData");
				if (BulbCommander.this.listener != null) {
					BulbCommander.this.listener.onInputData(bulb, data);
				}
			}

			@Override
			public void onError(Throwable e) {
				Log.d(TAG, "Wifi onError");
				bulb.isConnected = false;

				if (BulbCommander.this.listener != null) {
					BulbCommander.this.listener.onError(e);
				}
				connected = false;
			}
		});
		// Reported as connected once the Wi-Fi attempt starts, so the listener may get onConnected
		// again from the callback above.
		this.bulb.isConnected = true;
		if (this.listener != null) {
			this.listener.onConnected(bulb);
		}
	}

	@Override
	public void disconnect() {
		// Clearing the listener makes isConnected false and stops relayed Wi-Fi events; the
		// connected flag is changed only by the Wi-Fi callbacks.
		bulb.isConnected = false;
		if (listener != null) {
			listener.onDisconnected(bulb);
		}

		listener = null;

		if (wifiConnection != null) {
			wifiConnection.disconnect();
		}
	}

	@Override
	public void pause() {
		if (wifiConnection != null) {
			wifiConnection.pause();
		}
	}

	@Override
	public boolean isConnected() {
		// Based on a stored listener, not on the connected flag that picks the transport.
		return listener != null;
	}

	@Override
	public Observable<byte[]> requestStatus(int delay) {
		byte[] bytes = new byte[]{};
		// Both concat arguments are built first, and building them already issues each send;
		// concat only orders the emitted frames.
		if (!bulb.info.isOn) {
			return Observable
					.concat(
							turnOn(),
							sendBytesDelayed(bytes, remoteTimeout)
					);
		}
		return sendBytesDelayed(bytes, remoteTimeout);
	}

	@Override
	public Observable<byte[]> turnOn() {
		// Cached state and the BulbEvent change before the send, so event subscribers see the new
		// state even if sending fails.
		bulb.info.isOn = true;
		org.greenrobot.eventbus.EventBus.getDefault().post(new BulbEvent(bulb));
		byte[] bytes = new byte[]{};
		return sendRaw(bytes);
	}

	@Override
	public Observable<byte[]> turnOff() {
		bulb.info.isOn = false;
		org.greenrobot.eventbus.EventBus.getDefault().post(new BulbEvent(bulb));
		byte[] bytes = new byte[]{};
		return sendRaw(bytes);
	}

	@Override
	public Observable<byte[]> setFunction(Function function, byte value) {
		byte[] bytes = new byte[]{};
		if (!bulb.info.isOn) {
			return Observable.concat(
					turnOn(),
					sendRaw(bytes)
			);
		} else {
			return sendRaw(bytes);
		}
	}

	@Override
	public Observable<byte[]> setMood(Mood mood) {
		// Frame is 81, the mood bytes, then -1 and -16: four mood bytes give seven bytes, eight
		// with the checksum.
		byte[] bytes = new byte[3 + mood.data.length];
		bytes[0] = 81;
		bytes[bytes.length - 1] = -16;
		bytes[bytes.length - 2] = -1;
		for (int i = 1; i < bytes.length - 2; i++) {
			bytes[i] = mood.data[i - 1];
		}

		if (!bulb.info.isOn) {
			return Observable.concat(
					turnOn(),
					sendRaw(bytes)
			);
		} else {
			return sendRaw(bytes);
		}
	}

	@Override
	public Observable<byte[]> requestState(byte state) {
		byte[] bytes = new byte[]{};
		if (!bulb.info.isOn) {
			return Observable.concat(
					turnOn(),
					sendBytesDelayed(bytes, remoteTimeout)
			);
		} else {
			return sendBytesDelayed(bytes, remoteTimeout);
		}
	}

	@Override
	public Observable<byte[]> setMode(Mode mode) {
		int colorCount = mode.colors.size();
		// Layout is 81, four encoded bytes per colour, speed, effect, -1 and -16; two colours give
		// 13 bytes with speed at index 9.
		byte[] bytes = new byte[colorCount * 4 + 5];
		bytes[0] = 81;
		for (int i = 0; i < colorCount; i++) {
			byte[] colorBytes = ProtocolCodec.encodeColor(mode.colors.get(i).color);
			bytes[i * 4 + 1] = colorBytes[0];
			bytes[i * 4 + 2] = colorBytes[1];
			bytes[i * 4 + 3] = colorBytes[2];
			bytes[i * 4 + 4] = colorBytes[3];
		}

		// Maps speed percent inversely: 0 gives 32, 100 gives 1, 50 gives 16.5 truncated to 16; a
		// result of 0 is sent as 1.
		byte speed = (byte) (32 - ((mode.speed / 100f) * 31));
		bytes[colorCount * 4 + 1] = (speed == 0 ? 1 : speed);
		bytes[colorCount * 4 + 2] = mode.effect;
		bytes[colorCount * 4 + 3] = -1;
		bytes[colorCount * 4 + 4] = -16;

		if (!bulb.info.isOn) {
			return Observable.concat(
					turnOn(),
					sendRaw(bytes)
			);
		} else {
			return sendRaw(bytes);
		}
	}

	@Override
	public Observable<byte[]> setTimers(List<Timer> timers) {
		// 87 bytes: 33, six 14-byte timer slots at indexes 1 to 84, then 0 and -16.
		byte[] bytes = new byte[87];
		bytes[0] = 33;
		for (int i = 0; i < timers.size(); i++) {
			byte[] timerBytes = ProtocolCodec.encodeTimer(timers.get(i));
			ByteUtils.copy(timerBytes, bytes, i * 14 + 1);
		}

		// unused timer slots are filled with empty entries
		for (int i = timers.size(); i < 6; i++) {
			ByteUtils.copy(ProtocolCodec.EMPTY_TIMER, bytes, i * 14 + 1);
		}
		bytes[85] = 0;
		bytes[86] = -16;

		return sendRaw(bytes);
	}

	@Override
	public Observable<byte[]> setClock(Calendar time) {
		// Calendar counts Sunday 1 to Saturday 7; subtracting 1 and mapping Sunday's 0 to 7 gives
		// Monday 1 to Sunday 7.
		byte weekday = (byte) (time.get(Calendar.DAY_OF_WEEK) - 1);
		if (weekday == 0) {
			weekday = 7;
		}
		// Year goes as an offset from 2000, and the zero-based Calendar month as 1 to 12.
		byte[] bytes = new byte[]{
				16,
				0x14,
				(byte) (time.get(Calendar.YEAR) - 2000),
				(byte) (time.get(Calendar.MONTH) + 1),
				(byte) time.get(Calendar.DAY_OF_MONTH),
				(byte) time.get(Calendar.HOUR_OF_DAY),
				(byte) time.get(Calendar.MINUTE),
				(byte) time.get(Calendar.SECOND),
				weekday,
				(byte) 0,
				(byte) -16
		};
		return sendRaw(bytes);
	}

	@Override
	public Observable<byte[]> requestInfo() {
		return sendBytes(new byte[]{});
	}

	@Override
	public Observable<byte[]> requestVersion() {
		return sendBytes(new byte[]{});
	}

	private void cancelPending() {
		if (subscription != null && !subscription.isUnsubscribed()) {
			subscription.unsubscribe();
		}
	}

	/**
	 * Always uses the API and subscribes at once; the first response goes to the listener, and a
	 * null, failed or empty reply yields an empty array.
	 */
	private Observable sendBytes(byte[] bytes) {
		byte[] fullBytes = new byte[bytes.length + 1];
		for (int i = 0; i < bytes.length; i++) {
			fullBytes[i] = bytes[i];
		}
		// Checksum covers only the payload and is appended last, so a 3-byte payload becomes 4
		// bytes.
		fullBytes[bytes.length] = ProtocolCodec.checksum(bytes);

		SendCommandRequest cmd;

		if (group == null) {
			cmd = new SendCommandRequest(fullBytes, bulb);
		} else {
			cmd = new SendCommandRequest(fullBytes, group);
		}

		Observable<byte[]> observable = api.sendCommand(cmd)
				.subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.map(cmdRsp -> {
					byte[] emptyResult = new byte[0];
					if (cmdRsp == null || cmdRsp.responses == null)
						return emptyResult;

					if (!cmdRsp.ok || cmdRsp.responses.isEmpty())
						return emptyResult;

					byte[] responseBytes = ByteUtils.toBytes(cmdRsp.responses.get(0).data);

					if (listener != null) {
						listener.onInputData(bulb, responseBytes);
					}
					return responseBytes;
				});
		subscription = observable
				.subscribe(
						ErrorActions.ON_NEXT,
						ErrorActions.ON_ERROR
				);
		return observable;
	}

	private Observable sendRaw(byte[] bytes) {
		return sendBytesDelayed(bytes, 0);
	}

	protected Observable sendBytesDelayed(byte[] bytes, int delay) {
		Log.d(TAG, "sendCommand");
		byte[] fullBytes = new byte[bytes.length + 1];
		for (int i = 0; i < bytes.length; i++) {
			fullBytes[i] = bytes[i];
		}
		fullBytes[bytes.length] = ProtocolCodec.checksum(bytes);
		if (connected) {
			return sendWifi(fullBytes);
		} else {
			return sendRemote(fullBytes, delay);
		}
	}

	private Observable<byte[]> sendWifi(final byte[] fullBytes) {
		Log.d(TAG, "sendCommandWifi");
		// Returns the sent frame as an echo, not a reply from the bulb.
		wifiConnection.send(fullBytes);
		return Observable.just(fullBytes);
	}

	private Observable<byte[]> sendRemote(final byte[] fullBytes, int delay) {
		Log.d(TAG, "sendCommandRemote");
		SendCommandRequest cmd;

		if (group == null) {
			cmd = new SendCommandRequest(fullBytes, bulb);
		} else {
			cmd = new SendCommandRequest(fullBytes, group);
		}

		Observable<byte[]> observable = api.sendCommand(cmd)
				.subscribeOn(rx.schedulers.Schedulers.io())
				.map(cmdRsp -> fullBytes)
				.observeOn(AndroidSchedulers.mainThread());
		// Cancelling first leaves one pending remote request from this object; the delay applies
		// only to this internal subscription, not to the returned observable.
		cancelPending();
		subscription = observable.delay(delay, TimeUnit.MILLISECONDS)
				.subscribe(
						ErrorActions.ON_NEXT,
						ErrorActions.ON_ERROR
				);
		return observable;
	}

	@Override
	public void close() {
		// Drops the pending request and pauses Wi-Fi but, unlike disconnect, keeps the listener
		// and does not notify it.
		cancelPending();
		if (wifiConnection != null) {
			wifiConnection.pause();
		}
	}

	@Override
	public void requestState() {
		// sendRaw issues the send itself, so discarding its observable still sends the request.
		sendRaw(ProtocolCodec.STATE_REQUEST);
	}

	@Override
	public List<Bulb> syncTime(Calendar time) {
		// The clock frame is sent inside setClock; the list holds only this bulb.
		setClock(time);
		return java.util.Collections.singletonList(bulb);
	}

}
