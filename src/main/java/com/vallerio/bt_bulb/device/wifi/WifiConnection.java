package com.vallerio.bt_bulb.device.wifi;

import android.os.Handler;
import android.os.Looper;

import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.device.BulbConnection;
import com.vallerio.bt_bulb.device.listener.BulbListener;
import com.vallerio.bt_bulb.events.rx_bus.WifiBulbConnectionRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.WifiBulbStateChangeRxEvent;
import com.vallerio.bt_bulb.utils.ErrorActions;
import com.vallerio.bt_bulb.utils.RxBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A TCP link to a lamp on the local network, at bulb.wifiAddress ("host" or "host:port").
 * It reports through its listener and on the RxBus, on the main thread: every frame the lamp
 * sends goes out as a state event carrying the connection that owns this link.
 */
public class WifiConnection {
    private static final int PORT = 5577;
    private static final int CONNECT_TIMEOUT = 4000;

    private final Bulb bulb;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private BulbConnection owner;
    private BulbListener listener;
    private volatile Socket socket;

    public WifiConnection(Bulb bulb) {
        this.bulb = bulb;
    }

    public void setOwner(BulbConnection owner) {
        this.owner = owner;
    }

    public String getHost() {
        int colon = bulb.wifiAddress.lastIndexOf(':');
        return colon < 0 ? bulb.wifiAddress : bulb.wifiAddress.substring(0, colon);
    }

    private int getPort() {
        int colon = bulb.wifiAddress.lastIndexOf(':');
        return colon < 0 ? PORT : Integer.parseInt(bulb.wifiAddress.substring(colon + 1));
    }

    /** Opens the link, or with reuse keeps one that is open. */
    public void connect(boolean reuse, BulbListener listener) {
        this.listener = listener;
        Socket open = socket;
        if (reuse && open != null && open.isConnected() && !open.isClosed()) {
            main.post(this::onConnected);
            return;
        }
        pause();
        io.execute(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(getHost(), getPort()), CONNECT_TIMEOUT);
                socket = s;
                main.post(this::onConnected);
                read(s);
            } catch (IOException e) {
                main.post(() -> onError(e));
            }
        });
    }

    private void read(Socket s) {
        new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                InputStream in = s.getInputStream();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    byte[] frame = Arrays.copyOf(buffer, n);
                    main.post(() -> onFrame(frame));
                }
            } catch (IOException ignored) {
                // closed
            }
            if (socket == s) {
                socket = null;
                main.post(this::onDisconnected);
            }
        }, "wifi-" + bulb.address).start();
    }

    public void send(byte[] frame) {
        io.execute(() -> {
            Socket s = socket;
            if (s == null) return;
            try {
                s.getOutputStream().write(frame);
            } catch (IOException e) {
                main.post(() -> onError(e));
            }
        });
    }

    /** Closes the link without reporting it. */
    public void pause() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    public void disconnect() {
        boolean open = socket != null;
        pause();
        if (open) onDisconnected();
    }

    private void onConnected() {
        if (listener != null) listener.onConnected(bulb);
        RxBus.send(new WifiBulbConnectionRxEvent(bulb, this, true, null));
    }

    private void onDisconnected() {
        if (listener != null) listener.onDisconnected(bulb);
        RxBus.send(new WifiBulbConnectionRxEvent(bulb, this, false, null));
    }

    private void onError(Throwable e) {
        ErrorActions.hostFailed(getHost());
        if (listener != null) listener.onError(e);
        RxBus.send(new WifiBulbConnectionRxEvent(bulb, this, false, e));
    }

    private void onFrame(byte[] frame) {
        if (listener != null) listener.onInputData(bulb, frame);
        RxBus.send(new WifiBulbStateChangeRxEvent(frame, null, bulb, owner));
    }
}
