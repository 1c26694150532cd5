package com.eldatec.libs.support.repository;

import com.eldatec.libs.support.SupportManager;

/**
 * The knowledge base downloaded from S3 and cached encrypted per language.
 */
public class DefaultKnowledgeBaseRepository extends CachedKnowledgeBaseRepository {
    public DefaultKnowledgeBaseRepository(SupportManager supportManager) {
        super(supportManager);
    }
}
