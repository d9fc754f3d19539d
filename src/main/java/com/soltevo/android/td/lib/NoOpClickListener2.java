package com.soltevo.android.td.lib;

import android.content.DialogInterface;

/**
 * Click does nothing itself; AlertDialog buttons still close the dialog.
 */
class NoOpClickListener2 implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {}
}
