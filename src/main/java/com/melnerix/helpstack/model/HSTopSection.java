/*
 * Builds a section from its JSON, reading its name and turning each entry of its "articles" object
 * into an HSTopArticle keyed by the entry's name. Parse errors are logged rather than thrown, so a
 * section may end up with a null name or fewer articles.
 */
package com.melnerix.helpstack.model;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSTopSection {
    private String id;
    private String name;
    private JSONObject sectionJson;
    private List<HSTopArticle> articles;

    public HSTopSection(String id, JSONObject jsonSection) {
        this.id = id;
        this.sectionJson = jsonSection;
        // Created before parsing so getArticles returns an empty list, not null, when parsing
        // fails early.
        articles = new LinkedList<>();

        parseJson(jsonSection);
    }

    private void parseJson(JSONObject json) {
        JSONObject articlesJsonObject;
        try {
            this.name = json.getString("name");
            // If "name" or "articles" is missing, the exception skips the article parsing and the
            // list stays empty.
            articlesJsonObject = json.getJSONObject("articles");
            // parseArticles fills and returns this same list, so the assignment keeps the same
            // object.
            this.articles = parseArticles(articlesJsonObject);
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), e.getStackTrace().toString());
        }
    }

    public JSONObject getSectionJson() {
        return sectionJson;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<HSTopArticle> getArticles() {
        return articles;
    }

    private List<HSTopArticle> parseArticles(JSONObject articlesObject) {
        // names() returns null for an empty object, which leaves the list empty.
        JSONArray ids = articlesObject.names();
        if (ids == null) {
            return articles;
        }
        for (int index = 0; index < ids.length(); ++index) {
            try {
                String articleId = ids.get(index).toString();
                JSONObject articleJson = articlesObject.getJSONObject(articleId);
                // Articles appear in the order names() lists the keys.
                articles.add(new HSTopArticle(articleId, articleJson));
            } catch (JSONException e) {
                Log.d(getClass().getSimpleName(), e.getStackTrace().toString());
            }
        }

        return articles;
    }
}
