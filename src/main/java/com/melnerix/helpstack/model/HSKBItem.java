/*
 * Immutable, serializable knowledge-base item. Its type field tells a section from an article. The
 * constructor is private, so items are built only through the two factories. A section keeps its
 * name in subject and has a null body.
 */
package com.melnerix.helpstack.model;

import java.io.Serializable;

/**
 * A knowledge-base entry: a section (id and name) or an article (id, subject and body).
 */
public class HSKBItem implements Serializable {
    public static final int TYPE_SECTION = 0;
    public static final int TYPE_ARTICLE = 1;

    private final int type;
    private final String id;
    private final String subject;
    private final String body;

    private HSKBItem(int type, String id, String subject, String body) {
        this.type = type;
        this.id = id;
        this.subject = subject;
        this.body = body;
    }

    /**
     * A section has no body, so getBody() returns null for it; check getType() against
     * TYPE_SECTION before reading the body.
     */
    public static HSKBItem createForSection(String id, String name) {
        return new HSKBItem(TYPE_SECTION, id, name, null);
    }

    public static HSKBItem createForArticle(String id, String subject, String body) {
        return new HSKBItem(TYPE_ARTICLE, id, subject, body);
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }
}
