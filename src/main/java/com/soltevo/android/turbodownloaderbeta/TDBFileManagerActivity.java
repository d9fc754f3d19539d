/*
 * Reuses the base downloader activity for the file manager screen, binding itself as the activity
 * before base setup.
 */
package com.soltevo.android.turbodownloaderbeta;

import android.os.Bundle;

import com.soltevo.android.base.BaseDownloaderActivity;

/**
 * File manager activity.
 */
public class TDBFileManagerActivity extends BaseDownloaderActivity {

	@Override
	public void bindActivity() {
		activity = this;
	}

    @Override
    public void onCreate(Bundle bundle) {
    	// Binding first means activity already refers to this instance when the base onCreate
    	// runs.
    	bindActivity();
        super.onCreate(bundle);
    }    
}
