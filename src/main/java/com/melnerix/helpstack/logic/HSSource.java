/*
 * Keeps the help desk user and the tickets created on this device as Gson JSON in a private
 * SharedPreferences file, under the keys "user" and "tickets".
 */
package com.melnerix.helpstack.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melnerix.helpstack.model.HSCachedTicket;
import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUser;

import java.util.Arrays;

/**
 * What the help screens keep on the device: the user who wrote to the help desk and the tickets
 * created here.
 */
public class HSSource {
    private static final String PREFS = "HSSource";
    private static final Gson GSON = new Gson();
    private static HSSource singletonInstance;

    private final SharedPreferences prefs;

    private HSSource(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized HSSource getInstance(Context context) {
        if (singletonInstance == null) {
            // Holds the application context, so the singleton keeps no activity alive.
            singletonInstance = new HSSource(context.getApplicationContext());
        }
        return singletonInstance;
    }

    public HSCachedTicket getCachedTicket() {
        String json = prefs.getString("tickets", null);
        // With nothing stored yet, an empty HSCachedTicket is returned instead of null.
        return json == null ? new HSCachedTicket() : GSON.fromJson(json, HSCachedTicket.class);
    }

    public void cacheTicket(HSTicket ticket) {
        HSCachedTicket cached = getCachedTicket();
        // Reads, appends to and writes back the whole list; for example, with two stored tickets
        // the new one goes at index 2 of a three-element array.
        HSTicket[] tickets = Arrays.copyOf(cached.getTickets(), cached.getTickets().length + 1);
        tickets[tickets.length - 1] = ticket;
        cached.setTickets(tickets);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.edit().putString("tickets", GSON.toJson(cached)).apply();
    }

    public HSUser getUser() {
        String json = prefs.getString("user", null);
        return json == null ? null : GSON.fromJson(json, HSUser.class);
    }

    public void doSaveNewUserPropertiesForGearInCache(HSUser user) {
        prefs.edit().putString("user", GSON.toJson(user)).apply();
    }
}
