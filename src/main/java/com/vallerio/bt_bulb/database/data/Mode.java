package com.vallerio.bt_bulb.database.data;

import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved mode: its colours, the speed (0..100) and the effect the lamp runs them with.
 */
public class Mode extends BaseModel {
    @PrimaryKey(autoincrement = true)
    public int id;
    public String name;
    public List<ModeColor> colors = new ArrayList<>();
    public int speed;
    public byte effect;

    /** One colour of a mode, as RGB. */
    public static class ModeColor {
        public int color;

        public ModeColor(int color) {
            this.color = color;
        }
    }
}
