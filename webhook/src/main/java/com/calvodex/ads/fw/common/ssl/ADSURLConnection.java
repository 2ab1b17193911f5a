package com.calvodex.ads.fw.common.ssl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ADSURLConnection {

    /** An http or https connection to the URL with the timeout (milliseconds) for connecting and reading. */
    public static HttpURLConnection openADSURLConnection(String url, int timeout, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod(method);
        connection.setDoOutput(method.equalsIgnoreCase("POST"));
        return connection;
    }
}
