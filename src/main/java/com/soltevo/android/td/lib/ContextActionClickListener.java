/*
 * Dialog button listener that ignores which button was pressed. It asks StreamUtils for the
 * default location of the activity and opens it, looking the location up again on each click.
 */
package com.soltevo.android.td.lib;

import android.app.Activity;
import android.content.DialogInterface;

import com.soltevo.android.base.StreamUtils;

class ContextActionClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    ContextActionClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        StreamUtils.openLocation(activity, StreamUtils.getDefaultLocation(activity));
    }
}
