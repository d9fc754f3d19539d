/* Stand-in: the obfuscated HTTP client the app calls, written here with only the members it calls; hands on to OkHttp 3.12. */
package com.a.a;

import okhttp3.Request;

/** A built request. */
public class v {
    final Request request;

    v(Request request) {
        this.request = request;
    }
}
