package com.vallerio.bt_bulb.database.data;

import java.io.Serializable;

/**
 * A lamp's schedule entry: at hour:minute it turns the lamp on (turnOn) or off, on the weekdays
 * whose bits are set (bit 0 Monday .. bit 6 Sunday; none means once).
 */
public class Timer implements Serializable {
    public int hour;
    public int minute;
    public boolean turnOn = true;
    public int weekdays;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Timer)) return false;
        Timer t = (Timer) o;
        return hour == t.hour && minute == t.minute && turnOn == t.turnOn && weekdays == t.weekdays;
    }

    @Override
    public int hashCode() {
        return ((hour * 60 + minute) * 2 + (turnOn ? 1 : 0)) * 128 + weekdays;
    }
}
