/*
 * Lists the titles of saved PlaylistItem records and lets the user add an audio file. addItem
 * opens the system content picker; the chosen URI comes back in onActivityResult, is saved as a
 * new item, and the rows are then reloaded.
 */
package com.vallerio.bt_bulb.ui.fragments.vallerio.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raizlabs.android.dbflow.sql.language.q;
import com.vallerio.bt_bulb.database.data.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved audio files; add picks another one.
 */
public class VallerioPlaylistFragment extends ControlListFragment {
    private static final int PICK_AUDIO = 31;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        reload();
        return v;
    }

    public void reload() {
        q.a().a(PlaylistItem.class).a().g().a((transaction, items) -> {
            List<String> rows = new ArrayList<>();
            for (PlaylistItem item : items) {
                rows.add(item.title);
            }
            showRows(rows);
        }).b();
    }

    public void addItem() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"), PICK_AUDIO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other requests, cancellations and empty results go to the default handling.
        if (requestCode != PICK_AUDIO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Uri uri = data.getData();
        PlaylistItem item = new PlaylistItem();
        item.uri = uri.toString();
        // The URI is stored as its string form, and its last path segment becomes the row text.
        item.title = uri.getLastPathSegment();
        // The rows are rebuilt only in the save callback, after the item is written.
        item.h().a(saved -> reload()).f_();
    }

    @Override
    protected void onItemClicked(int position) {
    }
}
