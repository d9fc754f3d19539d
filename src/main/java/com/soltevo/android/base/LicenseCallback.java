/*
 * Receives the license check result for a LicenseManager and acts on its activity: success is
 * logged, a denial shows a message and finishes the activity, and an error is logged with a
 * readable name from describeResponse. Each callback first returns early if the activity is
 * already finishing.
 */
package com.soltevo.android.base;

import com.google.android.vending.licensing.LicenseCheckerCallback;

import com.soltevo.android.common.AppInfo;

class LicenseCallback implements LicenseCheckerCallback {

    final LicenseManager manager;

    LicenseCallback(LicenseManager licenseManager){
        manager = licenseManager;
    }

    @Override
    public void allow(int policyReason) {
        if (manager.activity.isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
        Logger2.log("OkyLicenseManager", "User Authorization Complete!");
        if (AppInfo.debugMode) Logger2.showToast(manager.activity.getApplicationContext(), "User Authorization Complete!");
    }

    @Override
    public void dontAllow(int policyReason) {
        if (manager.activity.isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
        Logger2.log("OkyLicenseManager", "User Authorization Failed!");
        Logger2.showToast(manager.activity.getApplicationContext(), "User Authorization Failed!");
        // Only a denial closes the screen; the toasts for the other two outcomes appear only in
        // debug mode.
        manager.activity.finish();
    }

    @Override
    public void applicationError(int errorCode) {
        if (manager.activity.isFinishing()) {
            // Don't update UI if Activity is finishing.
            return;
        }
        // For example, errorCode 3 yields "Application error: 3: ERROR_NOT_MARKET_MANAGED".
        String result = String.format("Application error: %1$s", errorCode);
        String response = manager.describeResponse(errorCode);
        Logger2.log("OkyLicenseManager", result+": "+response);
        if (AppInfo.debugMode) Logger2.showToast(manager.activity.getApplicationContext(), result+": "+response);
    }
}
