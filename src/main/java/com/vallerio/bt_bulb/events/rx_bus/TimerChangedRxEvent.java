package com.vallerio.bt_bulb.events.rx_bus;

import com.vallerio.bt_bulb.database.data.Timer;

/**
 * A timer saved in the schedule editor, at its position in the list (-1: a new one).
 */
public class TimerChangedRxEvent {
    public final int position;
    public final Timer timer;

    public TimerChangedRxEvent(int position, Timer timer) {
        this.position = position;
        this.timer = timer;
    }
}
