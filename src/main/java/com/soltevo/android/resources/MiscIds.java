/*
 * Holds one int identifier, settings_debug, which the static block sets to 2131034112.
 */
package com.soltevo.android.resources;

public final class MiscIds
{
    public static final int settings_debug;

    static
    {
        settings_debug = 2131034112;
    }
}
