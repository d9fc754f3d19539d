/* Stand-in: the obfuscated HTTP client the app calls, written here with only the members it calls; hands on to OkHttp 3.12. */
package com.a.a;

import okhttp3.MediaType;

/** A media type. */
public class n {
    final MediaType type;

    n(MediaType type) {
        this.type = type;
    }

    public static n a(String type) {
        return new n(MediaType.parse(type));
    }
}
