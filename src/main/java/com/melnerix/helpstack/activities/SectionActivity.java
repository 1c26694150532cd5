/*
 * Lists the articles of the section passed in the "section" extra, as fetched from the gear.
 */
package com.melnerix.helpstack.activities;

import android.content.Intent;
import android.os.Bundle;

import com.melnerix.helpstack.model.HSKBItem;

/**
 * A knowledge-base section: its articles.
 */
public class SectionActivity extends HSActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HSKBItem section = (HSKBItem) getIntent().getSerializableExtra("section");
        setTitle(section.getSubject());
        // Passing a section asks for its articles, whereas null would ask for the sections.
        helpStack.getGear().fetchKBArticle("FETCH_ARTICLES", section, helpStack.getRequestQueue(), items -> {
            for (Object item : items) {
                HSKBItem article = (HSKBItem) item;
                // Both extras go on so the article screen can pass the section on to the ticket
                // form.
                button(article.getSubject(), v -> startActivity(new Intent(this, ArticleActivity.class)
                        .putExtra("section", section).putExtra("article", article)));
            }
        }, error -> text("The articles could not be loaded."));
    }
}
