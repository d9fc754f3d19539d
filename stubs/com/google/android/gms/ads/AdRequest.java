/* Stand-in for the Google Mobile Ads SDK (not served here): ads show nothing and load nothing. */
package com.google.android.gms.ads;

/** An ad request; it loads nothing. */
public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    /** Builds requests. */
    public static class Builder {
        /**
         * Ignores the ID; the SDK's builder records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
