package com.eldatec.libs.support.provider.top;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack of the help-desk requests.
 */
public class TopHttpStack extends HurlStack {
    public TopHttpStack(Context context) {
        super();
    }
}
