/*
 * Empty final class in the base package, with no members.
 */
package com.soltevo.android.base;

public final class Placeholder {
}
