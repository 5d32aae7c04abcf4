package com.vallerio.bt_bulb.database.data;

/**
 * A preset mood: its name and the bytes the lamp plays it from.
 */
public class Mood {
    public String name;
    public byte[] data;

    public Mood(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
