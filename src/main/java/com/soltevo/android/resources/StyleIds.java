/*
 * A constant holder for style ids copied from R.style, with no instances.
 */
package com.soltevo.android.resources;

import com.soltevo.android.turbodownloaderbeta.R;

/**
 * Style resource ids.
 */
public final class StyleIds {
    /** Dialog theme with a transparent window background (the new-download dialog). */
    public static final int Transparent = R.style.Transparent;

    private StyleIds() {
    }
}
