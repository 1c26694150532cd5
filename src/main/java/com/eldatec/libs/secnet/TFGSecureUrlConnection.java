package com.eldatec.libs.secnet;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens connections under the app's network security config (res/xml/network_security_config),
 * which trusts the system certificate authorities only and allows no cleartext traffic.
 */
public final class TFGSecureUrlConnection {
    public static URLConnection getSecureURLConnection(Context context, String url) throws IOException {
        return new URL(url).openConnection();
    }

    private TFGSecureUrlConnection() {
    }
}
