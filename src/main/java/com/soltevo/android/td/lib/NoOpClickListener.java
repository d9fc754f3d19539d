/*
 * A dialog click listener that ignores every click, so pressing adds no action.
 */
package com.soltevo.android.td.lib;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
