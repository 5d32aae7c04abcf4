/*
 * Shows one lamp's title, editable name, version and remote id, and reports name edits and delete
 * clicks to the host's Listener. The filling flag keeps text that setName writes from being
 * reported back as a user edit. The setters use the views from onCreateView, so they can only be
 * called after it.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.main.eidt_lamp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.ui.fragments.BaseScreenFragment;
import com.vallerio.bt_bulb.ui.views.vallerio.AfterTextChanged;

/**
 * A lamp: its title, its name (each edit is reported), version and remote id, and delete.
 */
public class VallerioEditLampFragment extends BaseScreenFragment {
    public interface Listener {
        void onNameChanged(String name);

        void onDeleteClicked();
    }

    private TextView titleText;
    private EditText nameEdit;
    private TextView versionText;
    private TextView remoteIdText;
    /**
     * True only while setName writes the field, so the watcher can tell program writes from
     * typing.
     */
    private boolean filling;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_lamp_vallerio, container, false);
        titleText = v.findViewById(R.id.text_title);
        nameEdit = v.findViewById(R.id.edit_name);
        versionText = v.findViewById(R.id.text_version);
        remoteIdText = v.findViewById(R.id.text_remote_id);
        // setText calls the watcher synchronously, so the flag is still set while a setName write
        // is seen here.
        nameEdit.addTextChangedListener((AfterTextChanged) text -> {
            if (!filling) ((Listener) listener).onNameChanged(text);
        });
        // The host's listener must implement Listener, or this cast throws when the button is
        // clicked.
        v.findViewById(R.id.btn_delete).setOnClickListener(b -> ((Listener) listener).onDeleteClicked());
        return v;
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setName(String name) {
        filling = true;
        nameEdit.setText(name);
        filling = false;
    }

    public void setVersion(String version) {
        // A null version is shown as an empty value inside the formatted string, not as the text
        // "null".
        versionText.setText(getString(R.string.lamp_version, version == null ? "" : version));
    }

    public void setRemoteId(String remoteId) {
        remoteIdText.setText(getString(R.string.lamp_remote_id, remoteId == null ? "" : remoteId));
    }
}
