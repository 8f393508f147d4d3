package com.dalrovan.HcClient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * One shared async HTTP client for the HC service. When the JVM's http.proxyHost is set, plain
 * HTTP and HTTPS (the file uploads) go through that proxy.
 */
public class RestClient {
    static final String API_URL = "http://chat-server.example/dalroVan/api.php";

    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost != null && !proxyHost.isEmpty()) {
            client.setProxy(proxyHost, Integer.getInteger("http.proxyPort", 80));
        }
    }

    public static void post(RequestParams params, ResponseHandlerInterface responseHandler) {
        client.post(API_URL, params, responseHandler);
    }

    public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.post(url, params, responseHandler);
    }
}
