// Robolectric shadow that stands in for Android's HttpURLConnection behaviour on the JVM: Android
// ignores setChunkedStreamingMode on a GET, the JVM's connection fails on it, so the SDK's
// connection is made here the same way without that call.
package com.zalvovio.facebook.stubs;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(Request.class)
public class ShadowRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        // Unlike the SDK's own method, this sets no multipart Content-Type header.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(Request.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
