/*
 * Shows every saved Group in a list and keeps it current. reload reads all groups and refills the
 * adapter. It runs when the view is created, on an EventBus RefreshGroupsEvent, and on any
 * GroupChangedRxEvent or GroupDeletedRxEvent from RxBus. Both subscriptions live from onCreate to
 * onDestroy. Each row's name opens the lamp control screen for the group's bulbs, found through
 * the GroupBulb links, and its edit button opens the group editor with the Group as an extra.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raizlabs.android.dbflow.sql.language.Join;
import com.raizlabs.android.dbflow.sql.language.q;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.database.data.Bulb_Table;
import com.vallerio.bt_bulb.database.data.Group;
import com.vallerio.bt_bulb.database.data.GroupBulb;
import com.vallerio.bt_bulb.database.data.GroupBulb_Table;
import com.vallerio.bt_bulb.events.RefreshGroupsEvent;
import com.vallerio.bt_bulb.events.rx_bus.GroupChangedRxEvent;
import com.vallerio.bt_bulb.events.rx_bus.GroupDeletedRxEvent;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioControlActivity;
import com.vallerio.bt_bulb.ui.activities.vallerio.VallerioEditGroupActivity;
import com.vallerio.bt_bulb.ui.fragments.BaseScreenFragment;
import com.vallerio.bt_bulb.utils.RxBus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The saved groups. A tap controls the group's lamps; edit opens the group editor.
 */
public class VallerioGroupsFragment extends BaseScreenFragment {
    private ArrayAdapter<Group> adapter;
    private Subscription changes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Both event types are merged into one stream because either one needs the same full
        // reload; events are handled on the main thread.
        changes = Observable.merge(RxBus.observe(GroupChangedRxEvent.class), RxBus.observe(GroupDeletedRxEvent.class))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> reload());
    }

    @Override
    public void onDestroy() {
        // Both subscriptions end here, matching onCreate, so no event reaches a destroyed
        // fragment.
        changes.unsubscribe();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(RefreshGroupsEvent event) {
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_groups_vallerio, container, false);
        adapter = new ArrayAdapter<Group>(inflater.getContext(), R.layout.item_group_vallerio) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Rows are recycled, so the listeners are set on every bind; otherwise a reused
                // row would open the group it showed before.
                View view = row != null ? row : inflater.inflate(R.layout.item_group_vallerio, parent, false);
                Group group = getItem(position);
                ((TextView) view.findViewById(R.id.text_name)).setText(group.name);
                view.findViewById(R.id.text_name).setOnClickListener(v -> openControl(group));
                view.findViewById(R.id.btn_edit).setOnClickListener(v ->
                        startActivity(new Intent(getActivity(), VallerioEditGroupActivity.class).putExtra("group", group)));
                return view;
            }
        };
        list.setAdapter(adapter);
        reload();
        return list;
    }

    public void reload() {
        q.a().a(Group.class).a().g().a((transaction, groups) -> {
            // Events can arrive before onCreateView has built the adapter; their result is
            // ignored, and onCreateView reloads anyway.
            if (adapter == null) return;
            adapter.clear();
            adapter.addAll(groups);
        }).b();
    }

    private void openControl(Group group) {
        // An INNER join of Bulb with GroupBulb over Bulb_Table.address and
        // GroupBulb_Table.bulbAddress, with GroupBulb_Table.groupId compared to group.id, selects
        // the bulbs of this group. The result is copied into an ArrayList so putExtra takes it as
        // a Serializable, and the control screen also gets the group name.
        q.a().a(Bulb.class)
                .a(GroupBulb.class, Join.JoinType.INNER)
                .a(Bulb_Table.address.a(GroupBulb_Table.bulbAddress))
                .a(GroupBulb_Table.groupId.b(group.id))
                .g()
                .a((transaction, bulbs) -> startActivity(new Intent(getActivity(), VallerioControlActivity.class)
                        .putExtra("bulbs", new ArrayList<>(bulbs))
                        .putExtra("group", group.name)))
                .b();
    }
}
