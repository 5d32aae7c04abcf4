/*
 * Builds the preset moods from two string-array resources paired by index: names become the rows,
 * and data strings become bytes through ByteUtils.toBytes. A tap sends the mood in that row to the
 * lamps and reports to the listener, which must implement MoodsListener.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Mood;
import com.vallerio.bt_bulb.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The preset moods; a tap plays one on the lamps.
 */
public class VallerioMoodsFragment extends ControlListFragment {
    public interface MoodsListener {
        void onMoodsChanged(boolean success);
    }

    private final List<Mood> moods = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        reloadMoods();
        return v;
    }

    public void reloadMoods() {
        String[] names = getResources().getStringArray(R.array.mood_names);
        String[] data = getResources().getStringArray(R.array.mood_data);
        moods.clear();
        List<String> rows = new ArrayList<>();
        // The loop runs over names, so mood_data needs at least as many entries; the i-th name
        // goes with the i-th data string.
        for (int i = 0; i < names.length; i++) {
            moods.add(new Mood(names[i], ByteUtils.toBytes(data[i])));
            rows.add(names[i]);
        }
        showRows(rows);
    }

    @Override
    protected void onItemClicked(int position) {
        // moods and the rows are filled in the same order, so the row position indexes the
        // matching Mood.
        Mood mood = moods.get(position);
        sendToBulbs(connection -> connection.setMood(mood), success -> ((MoodsListener) listener).onMoodsChanged(success));
    }
}
