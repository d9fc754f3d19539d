/*
 * Sets the action bar title to the app name preceded by a space, bold and stretched to 1.5 times
 * its width, before the activity's normal creation. Any exception in that setup, including one
 * from a null action bar returned by getSupportActionBar, is swallowed so super.onCreate still
 * runs.
 */
package com.soltevo.android.td.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;

import com.soltevo.android.common.AppInfo;

public class StyledTitleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);

            String orgTitle = " " + AppInfo.appName;
            SpannableStringBuilder ssb = new SpannableStringBuilder(orgTitle);

            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            ScaleXSpan scaleXSpan = new ScaleXSpan(1.5f);
            // Both spans cover the whole title, from 0 to its length.
            ssb.setSpan(bss, 0, orgTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.setSpan(scaleXSpan, 0, orgTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            actionBar.setTitle(ssb);
        } catch (Exception e) {
        }
        super.onCreate(savedInstanceState);
    }
}
