/*
 * Holds one process-wide help setup. The first getInstance(Context, BaseHttpStack) call builds and
 * starts a Volley queue and initialises TFGTicketMediator. Every screen then reads the gear,
 * listener, queue and report-issue flag through the no-argument getInstance. The gear must be set
 * with setGear before showHelp, because the home screen calls getGear() on resume.
 */
package com.melnerix.helpstack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.melnerix.helpstack.activities.HomeActivity;
import com.melnerix.helpstack.logic.HSGear;
import com.melnerix.helpstack.logic.TFGTicketMediator;

/**
 * The help screens' entry: holds the gear, the listener and the request queue, and opens the help
 * home screen.
 */
public class HSHelpStack {
    /**
     * Null until the two-argument getInstance runs, so calling the no-argument getInstance first
     * yields null.
     */
    private static HSHelpStack singletonInstance;

    private final RequestQueue requestQueue;
    private HSGear gear;
    /**
     * Starts as a listener whose methods do nothing, so screens can report events before any
     * listener is set.
     */
    private HelpStackListener listener = new HelpStackListener();
    private boolean showReportIssue = true;

    private HSHelpStack(Context context, BaseHttpStack httpStack) {
        // Responses are cached on disk in a "volley" folder of the app cache directory, and the
        // queue must be started before the requests added to it are sent.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(httpStack));
        requestQueue.start();
        TFGTicketMediator.init(context);
    }

    public static synchronized HSHelpStack getInstance(Context context, BaseHttpStack httpStack) {
        if (singletonInstance == null) {
            // Later calls return this first instance and ignore their own context and httpStack.
            singletonInstance = new HSHelpStack(context, httpStack);
        }
        return singletonInstance;
    }

    /** The instance the help screens run on. */
    public static HSHelpStack getInstance() {
        return singletonInstance;
    }

    public void showHelp(Activity activity) {
        activity.startActivity(new Intent(activity, HomeActivity.class));
    }

    public HSGear getGear() {
        return gear;
    }

    public void setGear(HSGear gear) {
        this.gear = gear;
    }

    public HelpStackListener getListener() {
        return listener;
    }

    public void setListener(HelpStackListener listener) {
        this.listener = listener;
    }

    public boolean isShowReportIssue() {
        return showReportIssue;
    }

    public void setShowReportIssue(boolean showReportIssue) {
        this.showReportIssue = showReportIssue;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
