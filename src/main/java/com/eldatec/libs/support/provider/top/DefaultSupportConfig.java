package com.eldatec.libs.support.provider.top;

import com.eldatec.libs.support.SupportConfig;

/**
 * The "Top" provider's defaults: the knowledge-base bucket; its keys, the repository and the
 * proxy come from the builder or the remote config.
 */
public class DefaultSupportConfig extends SupportConfig {
    public DefaultSupportConfig() {
        super("customer-support-kb", "", "");
    }
}
