/*
 * Stand-in for Percolate's mentions library (com.percolate.mentions, not served by any registry):
 * watches an EditText for "@query" before the cursor, reports the query and whether suggestions
 * should show, inserts a chosen mention in place of "@query" and keeps the mentions inserted while
 * their text stays in place.
 */
package com.percolate.mentions;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mentions {
    private static final Pattern QUERY = Pattern.compile("(?:^|\\s)@(\\w*)$");

    private final EditText editText;
    private final List<Mentionable> mentions = new ArrayList<>();
    private SuggestionsListener suggestionsListener;
    private QueryListener queryListener;

    private Mentions(EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                dropBrokenMentions(s.toString());
                String query = currentQuery();
                if (suggestionsListener != null) suggestionsListener.displaySuggestions(query != null);
                if (query != null && queryListener != null) queryListener.onQueryReceived(query);
            }
        });
    }

    /** The word typed after "@" just before the cursor, or null. */
    private String currentQuery() {
        int cursor = Math.max(editText.getSelectionStart(), 0);
        Matcher m = QUERY.matcher(editText.getText().subSequence(0, Math.min(cursor, editText.length())));
        return m.find() ? m.group(1) : null;
    }

    private void dropBrokenMentions(String text) {
        for (Iterator<Mentionable> it = mentions.iterator(); it.hasNext(); ) {
            Mentionable m = it.next();
            int end = m.getMentionOffset() + m.getMentionLength();
            if (end > text.length() || !text.substring(m.getMentionOffset(), end).equals(m.getMentionName())) {
                it.remove();
            }
        }
    }

    public List<Mentionable> getInsertedMentions() {
        return new ArrayList<>(mentions);
    }

    /** Replaces the "@query" before the cursor with the mention's name and a space. */
    public void insertMention(Mentionable mention) {
        String query = currentQuery();
        if (query == null) return;
        int cursor = editText.getSelectionStart();
        int start = cursor - query.length() - 1;
        mention.setMentionOffset(start);
        mention.setMentionLength(mention.getMentionName().length());
        mentions.add(mention);
        editText.getText().replace(start, cursor, mention.getMentionName() + " ");
        if (suggestionsListener != null) suggestionsListener.displaySuggestions(false);
    }

    public static class Builder {
        private final Mentions mentions;

        public Builder(Context context, EditText editText) {
            mentions = new Mentions(editText);
        }

        public Builder suggestionsListener(SuggestionsListener listener) {
            mentions.suggestionsListener = listener;
            return this;
        }

        public Builder queryListener(QueryListener listener) {
            mentions.queryListener = listener;
            return this;
        }

        public Mentions build() {
            return mentions;
        }
    }
}
