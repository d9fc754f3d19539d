/* Stand-in for the Play licensing library (not served here): the licence server always refuses. */
package com.google.android.vending.licensing;

import android.content.Context;

/** The server-managed policy. */
public class ServerManagedPolicy implements Policy {
    /**
     * Stores nothing, unlike the library.
     */
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
