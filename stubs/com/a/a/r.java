/* Stand-in: the obfuscated HTTP client the app calls, written here with only the members it calls; hands on to OkHttp 3.12. */
package com.a.a;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/** The client: runs a request, and opens HttpURLConnections as a URL factory. */
public class r implements URLStreamHandlerFactory {
    static final OkHttpClient CLIENT = new OkHttpClient();

    public aa a(v request) throws IOException {
        return new aa(CLIENT.newCall(request.request).execute());
    }

    public HttpURLConnection a(URL url) {
        return new OkUrlFactory(CLIENT).open(url);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return new OkUrlFactory(CLIENT).createURLStreamHandler(protocol);
    }
}
