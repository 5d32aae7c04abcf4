package com.vallerio.bt_bulb.device.ble;

import com.polidea.rxandroidble.RxBleConnection;
import com.vallerio.bt_bulb.ApplicationLoader;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.device.command.BulbCommander;
import com.vallerio.bt_bulb.device.listener.BulbListener;
import com.vallerio.bt_bulb.device.wifi.ProtocolCodec;
import com.vallerio.bt_bulb.events.rx_bus.BluetoothBulbConnectionRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.BluetoothBulbStateChangeRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.BluetoothBulbTimersRxEvent;
import com.vallerio.bt_bulb.utils.ErrorActions;
import com.vallerio.bt_bulb.utils.RxBus;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * A Bluetooth link to a lamp, through the app's RxAndroidBle client. It sends the frames
 * BulbCommander builds, and reports the link, the lamp's state and its timers on the RxBus, on
 * the main thread.
 */
public class BleBulbConnection extends BulbCommander {
    private final Bulb bulb;
    private BulbListener listener;
    private Subscription linkSubscription;
    private volatile RxBleConnection connection;

    public BleBulbConnection(Bulb bulb) {
        super(bulb);
        this.bulb = bulb;
    }

    @Override
    public void connect(boolean reuse, BulbListener listener) {
        this.listener = listener;
        close();
        linkSubscription = ApplicationLoader.getRxBleClient().getBleDevice(bulb.address)
                .establishConnection(reuse)
                .flatMap(link -> link.setupNotification(BleConstants.NOTIFY_UUID)
                        .doOnNext(notifications -> connection = link))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(notifications -> onConnected())
                .flatMap(notifications -> notifications)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFrame, this::onError);
    }

    @Override
    public void disconnect() {
        close();
        bulb.isConnected = false;
        if (listener != null) listener.onDisconnected(bulb);
        listener = null;
        RxBus.send(new BluetoothBulbConnectionRxEvent(bulb, false, null));
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public void close() {
        connection = null;
        if (linkSubscription != null) linkSubscription.unsubscribe();
        linkSubscription = null;
    }

    /** Asks the lamp for its timers; they arrive as a timers event. */
    public Observable<byte[]> readTimers() {
        return sendBytesDelayed(ProtocolCodec.TIMERS_REQUEST, 0);
    }

    @Override
    protected Observable sendBytesDelayed(byte[] bytes, int delay) {
        byte[] frame = Arrays.copyOf(bytes, bytes.length + 1);
        frame[bytes.length] = ProtocolCodec.checksum(bytes);
        RxBleConnection link = connection;
        if (link == null) return Observable.error(new IllegalStateException("Not connected: " + bulb.address));
        // Undelayed frames are queued at once, so the lamp gets them in the order they were sent.
        Observable<byte[]> write = link.writeCharacteristic(BleConstants.WRITE_UUID, frame);
        (delay > 0 ? write.delaySubscription(delay, TimeUnit.MILLISECONDS) : write)
                .subscribe(ErrorActions.ON_NEXT, ErrorActions.ON_ERROR);
        return Observable.just(frame);
    }

    private void onConnected() {
        bulb.isConnected = true;
        if (listener != null) listener.onConnected(bulb);
        RxBus.send(new BluetoothBulbConnectionRxEvent(bulb, true, null));
    }

    private void onError(Throwable throwable) {
        connection = null;
        bulb.isConnected = false;
        if (listener != null) listener.onError(throwable);
        RxBus.send(new BluetoothBulbConnectionRxEvent(bulb, false, throwable));
    }

    private void onFrame(byte[] frame) {
        if (listener != null) listener.onInputData(bulb, frame);
        if (frame.length == 0) return;
        if (frame[0] == (byte) 0x81) {
            RxBus.send(new BluetoothBulbStateChangeRxEvent(bulb, ProtocolCodec.parseState(frame)));
        } else if (frame[0] == 0x22) {
            RxBus.send(new BluetoothBulbTimersRxEvent(bulb, ProtocolCodec.decodeTimers(frame)));
        }
    }
}
