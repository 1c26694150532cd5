/*
 * Makes the help-desk's HTTP stack open every connection through TFGSecureUrlConnection. All other
 * request handling stays with HurlStack.
 */
package com.eldatec.libs.support.provider.top;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP stack of the help-desk requests: connections opened through the secure networking.
 */
public class TopHttpStack extends HurlStack {
    private final Context context;

    public TopHttpStack(Context context) {
        // Keeps the application context, so the stack does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // The cast needs an http or https URL, since only those give an HttpURLConnection.
        return (HttpURLConnection) TFGSecureUrlConnection.getSecureURLConnection(context, url.toString());
    }
}
