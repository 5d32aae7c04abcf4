/*
 * Shows the lamps' timers and edits them. Timers arrive through setTimers, refreshList turns them
 * into rows, and the listener is asked for a refresh whenever the tab becomes visible. A tap
 * passes the timer and its position to the listener's editor. The edited timer comes back as a
 * TimerChangedRxEvent on RxBus, replaces or adds an entry, and the whole list goes back through
 * onSaveTimers. The listener must implement SchedulesListener.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.control;

import android.os.Bundle;
import android.view.View;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Timer;
import com.vallerio.bt_bulb.events.rx_bus.TimerChangedRxEvent;
import com.vallerio.bt_bulb.utils.RxBus;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The lamps' timers (at most 6). A tap edits one; an edited timer comes back from the schedule
 * editor and is written to the lamps.
 */
public class VallerioSchedulesFragment extends ControlListFragment {
    public static final int MAX_TIMERS = 6;

    public interface SchedulesListener {
        void onRefreshRequested();

        void onTimersChanged();

        void onEditTimer(int position, Timer timer);

        void onSaveTimers(List<Timer> timers);
    }

    private final List<Timer> timers = new ArrayList<>();
    private Subscription edits;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription is made in onCreate and released in onDestroy, so edits are applied
        // even while the view is gone.
        edits = RxBus.observe(TimerChangedRxEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTimerEdited);
    }

    @Override
    public void onDestroy() {
        edits.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hidden tabs are refreshed by onHiddenChanged when shown, so a tab that starts hidden is
        // not asked twice.
        if (!isHidden()) requestRefresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) requestRefresh();
    }

    private SchedulesListener schedulesListener() {
        return (SchedulesListener) listener;
    }

    private void requestRefresh() {
        if (listener != null) schedulesListener().onRefreshRequested();
    }

    public void setTimers(List<Timer> timers) {
        this.timers.clear();
        // Only the data is replaced; refreshList must follow to update the rows.
        this.timers.addAll(timers);
    }

    public void refreshList() {
        List<String> rows = new ArrayList<>();
        for (Timer timer : timers) {
            rows.add(describe(timer));
        }
        showRows(rows);
    }

    public void showLoading() {
        if (loading != null) loading.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onItemClicked(int position) {
        schedulesListener().onEditTimer(position, timers.get(position));
    }

    private void onTimerEdited(TimerChangedRxEvent event) {
        // A position inside the list replaces that timer; any other position adds one, up to six.
        // With six timers and position -1 the event is dropped, yet the list is still redrawn and
        // saved.
        if (event.position >= 0 && event.position < timers.size()) {
            timers.set(event.position, event.timer);
        } else if (timers.size() < MAX_TIMERS) {
            timers.add(event.timer);
        }
        refreshList();
        if (listener == null) return;
        // A copy is passed so later edits here do not change the list the listener holds.
        schedulesListener().onSaveTimers(new ArrayList<>(timers));
        schedulesListener().onTimersChanged();
    }

    private String describe(Timer timer) {
        StringBuilder days = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            // Bit d of weekdays is day d; weekdays 5 (binary 101) gives Monday and Wednesday.
            if ((timer.weekdays & 1 << day) != 0) days.append(' ').append(dayName(day));
        }
        // Hour 7 and minute 5 format as 07:05, followed by the on or off string and the day names.
        return String.format("%02d:%02d %s%s", timer.hour, timer.minute,
                getString(timer.turnOn ? R.string.bulb_on : R.string.bulb_off), days);
    }

    /** The short name of the weekday at bit day of Timer.weekdays (0 Monday .. 6 Sunday). */
    public static String dayName(int day) {
        // getShortWeekdays is indexed by Calendar constants, SUNDAY being 1. Day 0 maps to
        // (0+1)%7+1 = 2, Monday, and day 6 maps to 7%7+1 = 1, Sunday.
        return DateFormatSymbols.getInstance().getShortWeekdays()[(day + 1) % 7 + Calendar.SUNDAY];
    }
}
