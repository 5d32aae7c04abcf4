/*
 * Stand-in for a BLE lamp, played through Robolectric's Bluetooth shadows: it answers a scan for
 * the lamp service, accepts the GATT connection (or fails it, or never answers), records every
 * frame written to it, keeps the timers it is sent and answers state (0x81) and timer (0x22)
 * requests with notifications.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class BleBulbStub {
    public enum Behaviour { ANSWER, FAIL, SILENT }

    public static final UUID SERVICE = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String mac;
    public final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    public volatile Behaviour behaviour = Behaviour.ANSWER;
    public volatile boolean on = true;
    public volatile int color = 0xFFFFFF;
    public volatile int attempts;
    private byte[] timerSlots = new byte[6 * 14];
    private final BluetoothDevice device;

    public BleBulbStub(String mac) {
        this.mac = mac;
        for (int i = 0; i < 6; i++) timerSlots[i * 14] = timerSlots[i * 14 + 13] = 0x0F;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Answers the running scans with this lamp's advertisement. */
    public void advertise() {
        byte[] record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{2, 1, 6, 17, 7})
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, record);
        }
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        attempts++;
        if (behaviour == Behaviour.SILENT) return;
        if (behaviour == Behaviour.FAIL) {
            app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Peripheral(app, notify));
        shadow.notifyConnection(mac);
    }

    /** Passes every callback on to the app and answers the frames it writes. */
    private class Peripheral extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;

        Peripheral(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            byte[] frame = characteristic.getValue().clone();
            writes.add(frame);
            byte[] answer = answer(frame);
            if (answer != null) {
                notify.setValue(answer);
                app.onCharacteristicChanged(gatt, notify);
            }
        }
    }

    private synchronized byte[] answer(byte[] frame) {
        if (frame.length == 4 && frame[0] == (byte) 0x81) {
            return WifiBulbStub.stateFrame(on, color);
        }
        if (frame.length == 88 && frame[0] == 0x21) {
            timerSlots = Arrays.copyOfRange(frame, 1, 85);
        } else if (frame.length == 5 && frame[0] == 0x22) {
            byte[] timers = new byte[88];
            timers[0] = 0x22;
            System.arraycopy(timerSlots, 0, timers, 1, timerSlots.length);
            timers[86] = (byte) 0xF0;
            timers[87] = WifiBulbStub.sum(timers, 87);
            return timers;
        }
        return null;
    }

    /** The last frame written, or null. */
    public byte[] lastWrite() {
        synchronized (writes) {
            return writes.isEmpty() ? null : writes.get(writes.size() - 1);
        }
    }
}
