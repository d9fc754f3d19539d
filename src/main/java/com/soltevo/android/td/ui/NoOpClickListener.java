/*
 * Gives a dialog button a non-null listener whose only effect is the dialog's own dismissal.
 */
package com.soltevo.android.td.ui;

import android.content.DialogInterface;

/**
 * Does nothing. An AlertDialog button using it still closes the dialog on click.
 */
class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
