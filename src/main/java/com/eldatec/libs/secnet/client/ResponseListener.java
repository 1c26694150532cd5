/*
 * A single callback that takes an HttpResponse.
 */
package com.eldatec.libs.secnet.client;

public interface ResponseListener {
    void onResult(HttpResponse response);
}
