/*
 * Class with no members; it holds no state or behavior.
 */
package com.soltevo.android.td.lib;

public class EmptyHolder {
}
