/*
 * Base for the control screen's lists. onCreateView builds a ListView backed by a string
 * ArrayAdapter and forwards taps by row index to onItemClicked. Subclasses implement onItemClicked
 * against their own item list, kept in the same order as the rows they pass to showRows.
 * sendToBulbs is the shared path from a tap to the lamps, using the bulbs of the hosting
 * VallerioControlActivity.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.device.BulbConnection;
import com.vallerio.bt_bulb.ui.activities.vallerio.SessionCleaner;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioControlActivity;
import com.vallerio.bt_bulb.ui.fragments.BaseScreenFragment;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * A list on the control screen whose rows act on the screen's lamps.
 */
public abstract class ControlListFragment extends BaseScreenFragment {
    protected ArrayAdapter<String> adapter;
    protected View loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_vallerio, container, false);
        ListView list = v.findViewById(R.id.list);
        loading = v.findViewById(R.id.progress_loading);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> onItemClicked(position));
        return v;
    }

    protected abstract void onItemClicked(int position);

    protected void showRows(List<String> rows) {
        // Rows can come from a callback before onCreateView has run; with no adapter yet they are
        // dropped, so subclasses reload after super.onCreateView. The first rows shown also hide
        // the loading spinner.
        if (adapter == null) return;
        loading.setVisibility(View.GONE);
        adapter.clear();
        adapter.addAll(rows);
    }

    /** Runs the command on every lamp of the screen, then reports whether all succeeded. */
    protected void sendToBulbs(Func1<BulbConnection, Observable<byte[]>> command, Action1<Boolean> result) {
        // The host must be a VallerioControlActivity. Frames are ignored; an error reports false
        // and completion reports true. Rx delivers only one of those, so result is called at most
        // once, on the main thread.
        SessionCleaner.send(((VallerioControlActivity) getActivity()).getBulbs(), command)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(frame -> {
                }, error -> result.call(false), () -> result.call(true));
    }
}
