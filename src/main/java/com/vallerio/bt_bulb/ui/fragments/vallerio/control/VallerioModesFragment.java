/*
 * Keeps the saved Mode records in a list whose order matches the rows shown. reloadModes replaces
 * the list from the database callback, updateMode patches it, and each change rebuilds the rows by
 * name. A tap sends that mode to every lamp and reports the result to the listener, which must
 * implement ModesListener.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raizlabs.android.dbflow.sql.language.q;
import com.vallerio.bt_bulb.database.data.Mode;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved modes; a tap runs one on the lamps.
 */
public class VallerioModesFragment extends ControlListFragment {
    public interface ModesListener {
        void onModesChanged(boolean success);
    }

    private final List<Mode> modes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is built first so the adapter exists when the reload's rows arrive.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        reloadModes();
        return v;
    }

    public void reloadModes() {
        q.a().a(Mode.class).a().g().a((transaction, result) -> {
            modes.clear();
            modes.addAll(result);
            showModes();
        }).b();
    }

    /** Adds the mode, or replaces the one with its id. */
    public void updateMode(Mode mode) {
        for (int i = 0; i < modes.size(); i++) {
            // Matching is by id only. With ids 3 and 5 listed, a mode with id 5 replaces the
            // second row in place, while id 7 is added at the end.
            if (modes.get(i).id == mode.id) {
                modes.set(i, mode);
                showModes();
                return;
            }
        }
        modes.add(mode);
        showModes();
    }

    private void showModes() {
        List<String> rows = new ArrayList<>();
        for (Mode mode : modes) {
            rows.add(mode.name);
        }
        showRows(rows);
    }

    @Override
    protected void onItemClicked(int position) {
        Mode mode = modes.get(position);
        sendToBulbs(connection -> connection.setMode(mode), success -> ((ModesListener) listener).onModesChanged(success));
    }
}
