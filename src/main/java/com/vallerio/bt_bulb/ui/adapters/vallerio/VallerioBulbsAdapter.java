/*
 * Binds a list of Bulb objects to rows and forwards row, power and edit taps to one Listener. Edit
 * mode is adapter-wide: a long press on any row switches it on and rebinds every row so each edit
 * button appears, and only setEditMode(false) from outside hides them again. setBulbs swaps the
 * list without notifying, so the caller triggers the refresh.
 */
package com.vallerio.bt_bulb.ui.adapters.vallerio;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Bulb;

import java.util.Collections;
import java.util.List;

/**
 * A row per lamp: its name, whether it is connected, its power button, and in edit mode (a long
 * press turns it on) its edit button.
 */
public class VallerioBulbsAdapter extends RecyclerView.Adapter<VallerioBulbsAdapter.Holder> {
    public interface Listener {
        void onBulbClicked(Bulb bulb);

        void onBulbEditClicked(Bulb bulb);

        void onBulbPowerClicked(Bulb bulb);
    }

    /**
     * Starts empty so getItemCount is 0 before setBulbs is called.
     */
    private List<Bulb> bulbs = Collections.emptyList();
    private Listener listener;
    private boolean editMode;

    public void setBulbs(List<Bulb> bulbs) {
        // Null is stored as an empty list so binding and counting need no null check.
        this.bulbs = bulbs == null ? Collections.emptyList() : bulbs;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // The flag changes every row's edit button, so the whole list is rebound.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bulb_vallerio, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Bulb bulb = bulbs.get(position);
        holder.name.setText(bulb.name);
        holder.state.setText(bulb.isConnected ? R.string.bulb_connected : R.string.bulb_not_connected);
        // Label and selected state both follow info.isOn, so the button's text and selected look
        // stay in step.
        holder.power.setText(bulb.info.isOn ? R.string.bulb_on : R.string.bulb_off);
        holder.power.setSelected(bulb.info.isOn);
        holder.edit.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Listeners are set on every bind because rows are recycled; each lambda captures this
        // position's bulb. The listener is dereferenced at click time, so setListener must come
        // before any tap.
        holder.itemView.setOnClickListener(v -> listener.onBulbClicked(bulb));
        holder.itemView.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so no click follows it.
            setEditMode(true);
            return true;
        });
        holder.power.setOnClickListener(v -> listener.onBulbPowerClicked(bulb));
        holder.edit.setOnClickListener(v -> listener.onBulbEditClicked(bulb));
    }

    @Override
    public int getItemCount() {
        return bulbs.size();
    }

    /**
     * Looks up the row's views once per inflated row, not on every bind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView state;
        final Button power;
        final Button edit;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.text_name);
            state = view.findViewById(R.id.text_state);
            power = view.findViewById(R.id.btn_power);
            edit = view.findViewById(R.id.btn_edit);
        }
    }
}
