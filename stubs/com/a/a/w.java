/* Stand-in: the obfuscated HTTP client the app calls, written here with only the members it calls; hands on to OkHttp 3.12. */
package com.a.a;

import okhttp3.RequestBody;

/** A request body. */
public class w {
    final RequestBody body;

    w(RequestBody body) {
        this.body = body;
    }

    public static w a(n type, String content) {
        return new w(RequestBody.create(type.type, content));
    }
}
