/*
 * Wraps an AlertDialog.Builder set up once in the constructor; show can be called repeatedly, and
 * each call creates a new dialog.
 */
package com.soltevo.android.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A titled dialog listing lines, with an OK button; optionally choosable.
 */
public class ListDialog {

    private final AlertDialog.Builder builder;

    /**
     * @param listener    told of the chosen line, or null for a list that is only read
     * @param selected    the line chosen first (choice lists)
     * @param multiChoice several lines can be checked
     */
    public ListDialog(Context context, String[] lines, DialogInterface.OnClickListener listener,
            int selected, boolean multiChoice, String title) {
        // The OK button has no listener, so it only dismisses the dialog.
        builder = new AlertDialog.Builder(context).setTitle(title).setPositiveButton("OK", null);
        // Chooses one mode: a multi-choice list starting with nothing checked, a single-choice
        // list reporting taps to listener, or a plain list whose taps just close the dialog.
        if (multiChoice)
            builder.setMultiChoiceItems(lines, null, null);
        else if (listener != null)
            builder.setSingleChoiceItems(lines, selected, listener);
        else
            builder.setItems(lines, null);
    }

    public AlertDialog show() {
        return builder.show();
    }
}
