package com.soltevo.android.base;

import java.util.HashMap;

/**
 * One row of a download list: the Download under "download", its name under "filename".
 */
public class ItemMap extends HashMap<String, Object> {
}
