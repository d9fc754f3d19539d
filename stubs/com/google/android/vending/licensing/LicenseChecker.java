/* Stand-in for the Play licensing library (not served here): the licence server always refuses. */
package com.google.android.vending.licensing;

import android.content.Context;

/** Checks the licence: no server is reachable here, so every check is refused. */
public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        // Refuses synchronously without asking Google Play, unlike the library.
        callback.dontAllow(Policy.NOT_LICENSED);
    }
}
