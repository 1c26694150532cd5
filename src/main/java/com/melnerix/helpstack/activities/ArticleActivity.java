/*
 * Shows the knowledge-base article passed in the "article" extra and reports viewing, rating and
 * closing it to the listener. "Contact us" opens the ticket form and passes along the article and
 * any section extra.
 */
package com.melnerix.helpstack.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.melnerix.helpstack.model.HSKBItem;

/**
 * An article: its text, a helpful yes/no and a way to write to the help desk about it.
 */
public class ArticleActivity extends HSActivity {
    private HSKBItem article;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        article = (HSKBItem) getIntent().getSerializableExtra("article");
        setTitle(article.getSubject());
        text(article.getSubject());
        // The body is HTML and is rendered as styled text in legacy mode.
        text(Html.fromHtml(article.getBody(), Html.FROM_HTML_MODE_LEGACY));
        text("Was this article helpful?");
        button("Yes", v -> helpStack.getListener().onReviewArticle(article.getId(), true));
        button("No", v -> helpStack.getListener().onReviewArticle(article.getId(), false));
        button("Contact us", v -> startActivity(new Intent(this, NewIssueActivity.class)
                .putExtra("section", getIntent().getSerializableExtra("section")).putExtra("article", article)));
        helpStack.getListener().onViewArticle(article.getId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when the screen is really leaving, not when it is destroyed to be recreated, so
        // onCloseArticle matches a real exit.
        if (isFinishing()) {
            helpStack.getListener().onCloseArticle(article.getId());
        }
    }
}
