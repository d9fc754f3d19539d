/*
 * TextWatcher that re-checks, after every edit, whether a computed MD5 text matches the expected
 * one the user pasted. Both texts are trimmed and upper-cased before the comparison, and the
 * result is written to a TextView.
 */
package com.soltevo.android.td.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

class Md5MatchTextWatcher implements TextWatcher {
    private final EditText hashEdit;
    private final EditText expectedEdit;
    private final TextView resultView;

    Md5MatchTextWatcher(EditText hashEdit, EditText expectedEdit, TextView resultView) {
        this.hashEdit = hashEdit;
        this.expectedEdit = expectedEdit;
        this.resultView = resultView;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Concatenating with "" turns the Editable into a String. Trimming and upper-casing make
        // the check ignore surrounding spaces and letter case: " ab12" and "AB12 " match.
        String hash = ("" + hashEdit.getText()).trim().toUpperCase();
        String expected = ("" + expectedEdit.getText()).trim().toUpperCase();
        // Equality is tested before emptiness, so two empty fields report a match. The paste
        // prompt appears only when the expected field is empty and the hash field is not.
        if (hash.equals(expected)) {
            resultView.setText("MD5 hash matches");
        } else if (expected.equals("")) {
            resultView.setText("Paste the MD5 hash above");
        } else {
            resultView.setText("MD5 hash does not match");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
