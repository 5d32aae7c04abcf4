/*
 * Shows one lamp's BulbInfo: setBulbInfo writes the on/off text and the colour swatch, and it may
 * only be called after onCreateView has found those views.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.control;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.BulbInfo;
import com.vallerio.bt_bulb.ui.fragments.BaseScreenFragment;

/**
 * The lamp's state: on or off, and its colour.
 */
public class VallerioColorFragment extends BaseScreenFragment {
    private TextView stateText;
    private View colorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_color_vallerio, container, false);
        stateText = v.findViewById(R.id.text_state);
        colorView = v.findViewById(R.id.view_color);
        return v;
    }

    public void setBulbInfo(BulbInfo info) {
        stateText.setText(info.isOn ? R.string.bulb_on : R.string.bulb_off);
        // Bits 16–23, 8–15 and 0–7 of info.color are red, green and blue; 0x12AB34 gives 18, 171
        // and 52. Color.rgb sets full alpha, so any top byte is ignored.
        colorView.setBackgroundColor(Color.rgb(info.color >> 16 & 0xFF, info.color >> 8 & 0xFF, info.color & 0xFF));
    }
}
