/* Stand-in for the Play licensing library (not served here): the licence server always refuses. */
package com.google.android.vending.licensing;

/** Obfuscates stored licence data. */
public interface Obfuscator {
}
