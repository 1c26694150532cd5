package com.eldatec.libs.support;

import java.util.Objects;

/**
 * The module's settings, the remote config value under "TFGCustomerSupport": the knowledge-base
 * repository (S3 bucket, folder and keys) and the help-desk proxy. A change of the knowledge-base
 * settings is remembered until clearChangedFlags(), so the next refresh downloads again.
 */
public abstract class SupportConfig {
    private String kbRepo;
    private String kbBucket;
    private String kbAccessKey;
    private String kbSecretKey;
    private String proxyUrl;
    private String proxyUser;
    private String proxyKey;
    private transient boolean kbConfigChanged;

    protected SupportConfig(String kbBucket, String kbAccessKey, String kbSecretKey) {
        this.kbBucket = kbBucket;
        this.kbAccessKey = kbAccessKey;
        this.kbSecretKey = kbSecretKey;
    }

    public String getKbRepo() {
        return kbRepo;
    }

    public void setKbRepo(String kbRepo) {
        kbConfigChanged |= this.kbRepo != null && !Objects.equals(this.kbRepo, kbRepo);
        this.kbRepo = kbRepo;
    }

    public String getKbBucket() {
        return kbBucket;
    }

    public String getKbAccessKey() {
        return kbAccessKey;
    }

    public String getKbSecretKey() {
        return kbSecretKey;
    }

    public String getProxyUrl() {
        return proxyUrl;
    }

    public void setProxyUrl(String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyKey() {
        return proxyKey;
    }

    public void setProxyKey(String proxyKey) {
        this.proxyKey = proxyKey;
    }

    public boolean isKbConfigChanged() {
        return kbConfigChanged;
    }

    public void clearChangedFlags() {
        kbConfigChanged = false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{kbRepo=" + kbRepo + ", kbBucket=" + kbBucket + ", proxyUrl=" + proxyUrl
                + ", proxyUser=" + proxyUser + ", kbConfigChanged=" + kbConfigChanged + "}";
    }
}
