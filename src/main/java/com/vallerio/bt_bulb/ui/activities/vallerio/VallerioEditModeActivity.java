/*
 * Builds a fresh Mode from the screen's controls and, on save, fills in its effect, name and
 * speed, runs the mode's h() chain and, from that chain's callback, posts the mode as a
 * ModeChangedRxEvent and closes. The colour list is kept live as swatches are toggled, while
 * effect and speed are read only when save is pressed.
 */
package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Mode;
import com.vallerio.bt_bulb.events.rx_bus.ModeChangedRxEvent;

/**
 * A new mode: its colours picked from the swatches, its speed (0..100) and effect. Save stores
 * it and hands it back on the RxBus.
 */
public class VallerioEditModeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_mode_vallerio);
        Mode mode = new Mode();

        LinearLayout swatches = findViewById(R.id.layout_swatches);
        int[] colors = getResources().getIntArray(R.array.mode_swatches);
        for (int color : colors) {
            ToggleButton swatch = new ToggleButton(this);
            // OR-ing in 0xFF000000 forces full alpha, so a resource colour given without an alpha
            // byte still paints opaque; the unmasked value is what goes into the mode.
            swatch.setBackgroundColor(color | 0xFF000000);
            swatch.setOnCheckedChangeListener((button, checked) -> {
                if (checked) {
                    mode.colors.add(new Mode.ModeColor(color));
                } else {
                    // Unchecking removes every entry with this colour; i-- undoes the loop step
                    // after a removal so the element shifted into slot i is still tested, e.g.
                    // matches at 0 and 1 are both removed.
                    for (int i = 0; i < mode.colors.size(); i++) {
                        if (mode.colors.get(i).color == color) mode.colors.remove(i--);
                    }
                }
            });
            // Zero width with weight 1 shares the row's width equally among all swatches.
            swatches.addView(swatch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        String[] effectNames = getResources().getStringArray(R.array.mode_effect_names);
        int[] effectCodes = getResources().getIntArray(R.array.mode_effect_codes);
        RadioGroup effects = findViewById(R.id.group_effects);
        for (int i = 0; i < effectNames.length; i++) {
            RadioButton effect = new RadioButton(this);
            // Ids start at 1, and save subtracts one to index both effectNames and effectCodes, so
            // both arrays are read at the same position.
            effect.setId(i + 1);
            effect.setText(effectNames[i]);
            effects.addView(effect);
        }
        // Preselects the first effect, so a save without touching the group uses index 0.
        effects.check(1);
        SeekBar speed = findViewById(R.id.seek_speed);

        findViewById(R.id.btn_toolbar_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            int effect = effects.getCheckedRadioButtonId() - 1;
            mode.name = effectNames[effect];
            // The int code is narrowed to a byte, keeping only its low eight bits.
            mode.effect = (byte) effectCodes[effect];
            mode.speed = speed.getProgress();
            // The event and finish run only inside the callback given to a, not straight after the
            // click.
            mode.h().a(saved -> {
                rxBus.post(new ModeChangedRxEvent(mode));
                finish();
            }).f_();
        });
    }
}
