/*
 * Loads a Timer from the intent or starts a fresh one, shows it in a 24-hour time picker, an
 * on/off switch and seven day checkboxes, and on save writes the controls back into that same
 * Timer object and posts it with the incoming position as a TimerChangedRxEvent. Nothing is stored
 * here; the bus listener decides what the position means.
 */
package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Timer;
import com.vallerio.bt_bulb.events.rx_bus.TimerChangedRxEvent;
import com.vallerio.bt_bulb.ui.fragments.vallerio.control.VallerioSchedulesFragment;

/**
 * Edits the "timer" extra (null: a new one) at "timer position" (-1: new): its time, whether it
 * turns the lamps on or off, and its weekdays. Save hands it back on the RxBus.
 */
public class VallerioEditScheduleActivity extends BaseActivity {
    /**
     * One checkbox per day index 0..6, kept as a field so the save click can read them.
     */
    private final CheckBox[] days = new CheckBox[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_schedule_vallerio);
        Timer extra = (Timer) getIntent().getSerializableExtra("timer");
        Timer timer = extra != null ? extra : new Timer();
        int position = getIntent().getIntExtra("timer position", -1);

        TimePicker time = findViewById(R.id.time_picker);
        time.setIs24HourView(true);
        time.setHour(timer.hour);
        time.setMinute(timer.minute);
        CompoundButton turnOn = findViewById(R.id.switch_turn_on);
        turnOn.setChecked(timer.turnOn);
        LinearLayout dayList = findViewById(R.id.layout_days);
        for (int day = 0; day < 7; day++) {
            days[day] = new CheckBox(this);
            days[day].setText(VallerioSchedulesFragment.dayName(day));
            // weekdays is a bitmask where bit n means day n; shift binds tighter than &, so
            // weekdays 5 (binary 101) checks days 0 and 2.
            days[day].setChecked((timer.weekdays & 1 << day) != 0);
            dayList.addView(days[day]);
        }

        findViewById(R.id.btn_toolbar_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            timer.hour = time.getHour();
            timer.minute = time.getMinute();
            timer.turnOn = turnOn.isChecked();
            // Cleared before rebuilding so unchecked days drop out; checking only days 1 and 3
            // gives 2 | 8 = 10.
            timer.weekdays = 0;
            for (int day = 0; day < 7; day++) {
                if (days[day].isChecked()) timer.weekdays |= 1 << day;
            }
            // The position is passed through unchanged, -1 for a new timer.
            rxBus.post(new TimerChangedRxEvent(position, timer));
            finish();
        });
    }
}
