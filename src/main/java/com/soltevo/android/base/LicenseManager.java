package com.soltevo.android.base;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import com.soltevo.android.common.AppInfo;

public class LicenseManager {

    /**
     * The constructor overwrites this with AppInfo.licenseKey before building the checker, so the
     * checker never uses this initial text.
     */
    public String publicKey = "Replace this with your PUBLIC KEY FROM GOOGLE DEV console";
    // Replace with your own 20 random bytes.
    private static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Read by LicenseCallback to finish the screen or show messages.
     */
    final Activity activity;
    public LicenseCheckerCallback callback;
    private LicenseChecker checker;

    public LicenseManager(Activity activity){
        publicKey = AppInfo.licenseKey;
        this.activity = activity;
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The callback is created before the checker so checkLicense has it ready.
        callback = new LicenseCallback(this);
        AESObfuscator obf = null;
        try {
            obf = new AESObfuscator(salt, activity.getPackageName(), deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger2.log("OkyLicenseManager", "deviceID = " + deviceId);
        Logger2.log("OkyLicenseManager", "obf = " + obf);
        Logger2.log("OkyLicenseManager", "act = " + activity.toString());
        ServerManagedPolicy policy = null;
        try {
            policy = new ServerManagedPolicy(this.activity, obf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            checker = new LicenseChecker(this.activity, policy, publicKey);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            checkLicense();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Can be called again to repeat the check with the same callback; it relies on the checker
     * built in the constructor.
     */
    public void checkLicense() {
        Logger2.log("OkyLicenseManager", "Checking...");
        checker.checkAccess(callback);
    }

    /**
     * Maps a response or error code to its name, for example 257 gives ERROR_CONTACTING_SERVER and
     * 0 gives LICENSED; any code not listed returns "Unknown Error".
     */
    public String describeResponse(int reason) {
        String stringReason = "Unknown Error";
        switch (reason) {
            case 257:
                stringReason = "ERROR_CONTACTING_SERVER";
                break;
            case 258:
                stringReason = "ERROR_INVALID_PACKAGE_NAME";
                break;
            case 259:
                stringReason = "ERROR_NON_MATCHING_UID";
                break;
            case 3:
                stringReason = "ERROR_NOT_MARKET_MANAGED";
                break;
            case 5:
                stringReason = "ERROR_OVER_QUOTA";
                break;
            case 4:
                stringReason = "ERROR_SERVER_FAILURE";
                break;
            case 0:
                stringReason = "LICENSED";
                break;
            case 1:
                stringReason = "NOT_LICENSED";
                break;
            case 2:
                stringReason = "LICENSED_OLD_KEY";
                break;
        }
        return stringReason;
    }
}
