/*
 * Holds the status, message, body and headers of one call, filled in directly by HttpClient
 * through package-private fields. The accessors are null-tolerant: a missing body reads as null,
 * and missing headers read as an empty read-only map. Status 0 marks a client-side failure.
 */
package com.eldatec.libs.secnet.client;

import android.text.TextUtils;

import com.eldatec.libs.core.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    int statusCode;
    String statusMessage;
    HttpBody body;
    Map<String, List<String>> headers;

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getBody() {
        if (body == null) return null;
        return body.getStringBody();
    }

    public byte[] getRawBody() {
        if (body == null) return null;
        return body.getRawBody();
    }

    public Map<String, List<String>> getHeaders() {
        if (headers == null) return Collections.emptyMap();
        return Collections.unmodifiableMap(headers);
    }

    /**
     * Returns null both for an empty body and for text that is not a JSON object, so callers
     * cannot tell the two apart.
     */
    public JSONObject getBodyAsJson() {
        String body = getBody();
        if (TextUtils.isEmpty(body)) return null;

        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            Logger.warn(this, "Couldn't parse body", e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "HttpResponse[code=" + statusCode + ", message='" + statusMessage + "']";
    }

    /**
     * Status 0 signals that no HTTP status was obtained; HttpClient may overwrite it when a code
     * can still be read.
     */
    public static HttpResponse forClientFailure(Throwable exc) {
        HttpResponse r = new HttpResponse();
        r.statusCode = 0;
        r.statusMessage = "Client failure: " + exc.getMessage();
        return r;
    }
}
