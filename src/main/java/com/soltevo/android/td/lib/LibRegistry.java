/*
 * Activity subclass holding two static, protected Hashtables that start as null.
 */
package com.soltevo.android.td.lib;

import com.soltevo.android.base.BaseActivity;

import java.util.Hashtable;

public class LibRegistry extends BaseActivity {
    protected static Hashtable hostCredentials = null;
    protected static Hashtable secondaryTable = null;
}
