/*
 * Shows a group's name field above a multiple-choice list of lamps, and reports every change to
 * the host through Listener. setBulbs stores the candidate lamps and the current members, then
 * refresh rebuilds the rows and their check marks by index. Each row click rebuilds the member
 * list from the checked rows, stores it and reports it. onCreateView must have run before setName,
 * setBulbs or refresh is called, because those methods use the views it creates.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.main.edit_group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.ui.fragments.BaseScreenFragment;
import com.vallerio.bt_bulb.ui.views.vallerio.AfterTextChanged;

import java.util.ArrayList;
import java.util.List;

/**
 * A group: its name and the lamps that may belong to it, the members checked.
 */
public class VallerioEditGroupFragment extends BaseScreenFragment {
    public interface Listener {
        void onNameChanged(String name);

        void onBulbsChanged(List<Bulb> groupBulbs);
    }

    /**
     * Lamps in row order: row i shows choices.get(i), so the index is what ties a checked row back
     * to its lamp.
     */
    private final List<Bulb> choices = new ArrayList<>();
    /**
     * Current members, kept so that refresh can restore the check marks after the rows are
     * rebuilt.
     */
    private final List<Bulb> selected = new ArrayList<>();
    private EditText nameEdit;
    private ListView bulbList;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_group_vallerio, container, false);
        nameEdit = v.findViewById(R.id.edit_name);
        bulbList = v.findViewById(R.id.list_bulbs);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_multiple_choice);
        bulbList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        bulbList.setAdapter(adapter);
        // The list has already toggled the clicked row's check mark when this runs, so reading
        // every row's state gives the new membership.
        bulbList.setOnItemClickListener((parent, row, position, id) -> {
            List<Bulb> members = new ArrayList<>();
            for (int i = 0; i < choices.size(); i++) {
                if (bulbList.isItemChecked(i)) members.add(choices.get(i));
            }
            // The stored selection is replaced, so a later refresh shows what the user picked and
            // not the earlier members.
            selected.clear();
            selected.addAll(members);
            ((Listener) listener).onBulbsChanged(members);
        });
        // Also fires when setName changes the text, so the host hears its own name back once.
        nameEdit.addTextChangedListener((AfterTextChanged) text -> ((Listener) listener).onNameChanged(text));
        return v;
    }

    public void setName(String name) {
        // When the text already equals the name, it is left alone, which keeps the cursor in place
        // and fires no change.
        if (!name.equals(nameEdit.getText().toString())) nameEdit.setText(name);
    }

    public void setBulbs(List<Bulb> choices, List<Bulb> selected) {
        this.choices.clear();
        this.choices.addAll(choices);
        this.selected.clear();
        this.selected.addAll(selected);
        refresh();
    }

    public void refresh() {
        adapter.clear();
        for (Bulb bulb : choices) {
            adapter.add(bulb.name);
        }
        for (int i = 0; i < choices.size(); i++) {
            // Membership is tested with List.contains, which goes by Bulb.equals; a lamp in
            // selected but not in choices gets no row.
            bulbList.setItemChecked(i, selected.contains(choices.get(i)));
        }
    }
}
