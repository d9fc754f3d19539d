/* Stand-in for the Play licensing library (not served here): the licence server always refuses. */
package com.google.android.vending.licensing;

/** A licensing policy. */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
