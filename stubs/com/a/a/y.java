/* Stand-in: the obfuscated HTTP client the app calls, written here with only the members it calls; hands on to OkHttp 3.12. */
package com.a.a;

import okhttp3.Request;

/** Request builder. */
public class y {
    final Request.Builder builder = new Request.Builder();

    public y a(String url) {
        builder.url(url);
        return this;
    }

    public y a(String name, String value) {
        builder.header(name, value);
        return this;
    }

    public y a(w body) {
        builder.post(body.body);
        return this;
    }

    public v a() {
        return new v(builder.build());
    }
}
