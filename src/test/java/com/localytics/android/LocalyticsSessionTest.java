package com.localytics.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LocalyticsSessionTest {
    @Test
    public void sessionsAreCountedAndARefusedUploadIsSentAgain() throws Exception {
        // An AtomicInteger lets the route lambda read the current status at each request, so
        // setting 200 later changes what the server answers.
        AtomicInteger status = new AtomicInteger(503);
        StandInServer.route("/api/v2/applications/", request -> new StandInServer.Response(status.get(), "{}"));
        System.setProperty("battletanks.topaz.url", StandInServer.baseUrl());
        StandInServer.requests.clear();
        Context context = RuntimeEnvironment.getApplication();

        LocalyticsSession session = new LocalyticsSession(context, "k", SupportedPlatforms.GOOGLE, true);
        session.open(null);
        session.open(null);
        session.tagEvent("E", Collections.singletonMap("a", "1"), null, 0);
        session.triggerUploadMessage();
        status.set(200);
        session.close(null);
        session.triggerUploadMessage();
        session.triggerUploadMessage();
        session.open(null);

        // Two requests are expected: the upload refused with 503, and the one sent again once the
        // server answers 200.
        assertEquals(2, StandInServer.requests.size());
        assertEquals(3, JsonParser.parseString(StandInServer.requests.get(1).body).getAsJsonObject().getAsJsonArray("records").size());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(2, prefs.getLong("session_count", 0));
        assertEquals(prefs.getString("fiu", null), prefs.getString("last_install", "none"));
    }
}
