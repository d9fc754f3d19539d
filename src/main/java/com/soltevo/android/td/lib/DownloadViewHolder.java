/*
 * Caches one download row's child views and per-row flags; DownloadListAdapter keeps it in the
 * row's tag and reuses it only for the same position.
 */
package com.soltevo.android.td.lib;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class DownloadViewHolder {
    ImageView icon;
    TextView name;
    TextView size;
    TextView time;
    public  SegmentedDownloadProgressBar progressBar;
    public int position;
    /**
     * Set after the one-time file existence check.
     */
    public boolean thumbnailChecked;
    public ImageView modeIcon;
    CheckBox checkBox;
    public TextView speed;
    public boolean fileExists=false;
    public TextView debugInfo;
    public boolean visible=false;
}
