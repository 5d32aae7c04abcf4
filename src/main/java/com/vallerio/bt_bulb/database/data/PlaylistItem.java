package com.vallerio.bt_bulb.database.data;

import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * An audio file in the playlist.
 */
public class PlaylistItem extends BaseModel {
    @PrimaryKey
    public String uri;
    public String title;
}
