package com.vallerio.bt_bulb.device;

import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Function;
import com.vallerio.bt_bulb.database.data.Mode;
import com.vallerio.bt_bulb.database.data.Mood;
import com.vallerio.bt_bulb.database.data.Timer;
import com.vallerio.bt_bulb.device.listener.BulbListener;

import java.util.Calendar;
import java.util.List;

import rx.Observable;

/**
 * A link to a lamp. The commands send a frame and emit it.
 */
public interface BulbConnection {
    void connect(boolean reuse, BulbListener listener);

    void disconnect();

    void pause();

    boolean isConnected();

    /** Drops the link without reporting a disconnection; connect opens it again. */
    void close();

    /** Asks the lamp for its state; it answers with a state event. */
    void requestState();

    Observable<byte[]> requestState(byte state);

    Observable<byte[]> requestStatus(int delay);

    Observable<byte[]> turnOn();

    Observable<byte[]> turnOff();

    Observable<byte[]> setFunction(Function function, byte value);

    Observable<byte[]> setMood(Mood mood);

    Observable<byte[]> setMode(Mode mode);

    Observable<byte[]> setTimers(List<Timer> timers);

    Observable<byte[]> setClock(Calendar time);

    Observable<byte[]> requestInfo();

    Observable<byte[]> requestVersion();

    /** Sets the lamps' clocks and returns the lamps this connection drives. */
    List<Bulb> syncTime(Calendar time);
}
