/*
 * Caches one history row's child views and per-row flags; HistoryListAdapter keeps it in the row's
 * tag and reuses it only for the same position.
 */
package com.soltevo.android.td.lib;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class HistoryViewHolder {
    public int position;
    ImageView icon;
    TextView name;

    TextView date;
    TextView size;
    CheckBox checkBox;
    public ImageView modeIcon;

    public boolean thumbnailChecked;

    public boolean fileExists=false;

}
