/*
 * Holds one article's ID and its source JSON, with name and content read from that JSON once at
 * construction. If "name" is missing, neither field is read, and both stay null; if only "content"
 * is missing, content stays null.
 */
package com.melnerix.helpstack.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HSTopArticle {
    private String name;
    private String content;
    private String id;
    private JSONObject jsonArticle;


    public HSTopArticle(String id, JSONObject jsonArticle) {
        this.id = id;
        this.jsonArticle = jsonArticle;

        parseArticle(jsonArticle);
    }

    private void parseArticle(JSONObject json) {
        try {
            this.name = json.getString("name");
            this.content = json.getString("content");
        } catch (JSONException e) {
            // Parse errors are only logged, so the object is still built with whatever fields were
            // read.
            Log.d(getClass().getSimpleName(), e.getStackTrace().toString());
        }
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public JSONObject getJsonArticle() {
        return jsonArticle;
    }

    public String getId() {
        return id;
    }
}
