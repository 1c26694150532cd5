/*
 * Collects a request's URL, headers and timeouts through chained with* calls, each of which
 * changes this object. get() then hands the request to one client shared by every request and
 * returns its response. Headers keep the order in which they were first added.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request built step by step; each with* call changes this request and returns it.
 */
public class HttpRequest {
    enum Method { GET }

    /**
     * Static, so every request in the process goes through this one client.
     */
    private static final HttpClient CLIENT = new HttpClient(4);

    private final Context context;
    String url;
    Method method = Method.GET;
    final Map<String, String> headers = new LinkedHashMap<>();
    HttpBody body;
    /**
     * These timeouts stand unless withConnectTimeout or withReadTimeout changes them.
     */
    int connectTimeout = 10000;
    int readTimeout = 30000;
    /**
     * withHeader uses this encoding when it URL-encodes a value.
     */
    String encoding = "UTF-8";
    boolean secureNetworkingEnabled = true;
    boolean handleResponseInBackground;

    private HttpRequest(Context context) {
        this.context = context;
    }

    public static HttpRequest create(Context context) {
        return new HttpRequest(context);
    }

    public HttpRequest withUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * @param encode URL-encode the values (in the request's encoding)
     */
    public HttpRequest withHeaders(Map<String, Object> headers, boolean encode) {
        // Each value goes through String.valueOf, so a null value becomes the text "null".
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            withHeader(header.getKey(), String.valueOf(header.getValue()), encode);
        }
        return this;
    }

    public HttpRequest withHeader(String name, String value, boolean encode) {
        try {
            // A repeated name replaces the earlier value but keeps its first position. With encode
            // set, "a b&c" becomes "a+b%26c".
            headers.put(name, encode ? URLEncoder.encode(value, encoding) : value);
        } catch (UnsupportedEncodingException e) {
            // An unsupported encoding is rethrown as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public HttpRequest withConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HttpRequest withReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public HttpRequest withSecureNetworking(boolean secureNetworkingEnabled) {
        this.secureNetworkingEnabled = secureNetworkingEnabled;
        return this;
    }

    /**
     * Returns the URL exactly as given; nothing is appended to it.
     */
    String buildUrl() {
        return url;
    }

    /**
     * Sends the request and waits for its response; failures give status 0.
     */
    public HttpResponse get() {
        method = Method.GET;
        return CLIENT.execute(context, this);
    }
}
