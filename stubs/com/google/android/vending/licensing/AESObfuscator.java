/* Stand-in for the Play licensing library (not served here): the licence server always refuses. */
package com.google.android.vending.licensing;

/** Holds what the obfuscator was made from. */
public class AESObfuscator implements Obfuscator {
    /**
     * Ignores all three arguments, unlike the library.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
