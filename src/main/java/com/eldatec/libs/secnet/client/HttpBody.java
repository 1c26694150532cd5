/*
 * Holds a body as both bytes and text. Both are given by the caller and returned unchanged;
 * neither is derived from the other.
 */
package com.eldatec.libs.secnet.client;

public class HttpBody {
    private final byte[] rawBody;
    private final String stringBody;

    public HttpBody(byte[] rawBody, String stringBody) {
        this.rawBody = rawBody;
        this.stringBody = stringBody;
    }

    public byte[] getRawBody() {
        return rawBody;
    }

    public String getStringBody() {
        return stringBody;
    }
}
