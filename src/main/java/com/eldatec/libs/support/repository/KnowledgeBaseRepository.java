package com.eldatec.libs.support.repository;

import org.json.JSONObject;

/**
 * The knowledge base: sections by id, each with its name and articles.
 */
public interface KnowledgeBaseRepository {
    void refreshData(boolean kbRepoChanged);

    void clearCachedData();

    JSONObject getSections() throws Exception;

    JSONObject getArticles(String sectionId) throws Exception;
}
