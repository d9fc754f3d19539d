/* Stand-in: the obfuscated HTTP client the app calls, written here with only the members it calls; hands on to OkHttp 3.12. */
package com.a.a;

import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/** A response: headers, code, message and body. */
public class aa {
    final Response response;

    aa(Response response) {
        this.response = response;
    }

    public String a(String name) {
        return response.header(name);
    }

    public int c() {
        return response.code();
    }

    public String d() {
        return response.message();
    }

    public Body h() {
        return new Body(response.body());
    }

    /** The response body. */
    public static class Body {
        final ResponseBody body;

        Body(ResponseBody body) {
            this.body = body;
        }

        public InputStream b() {
            return body.byteStream();
        }
    }
}
