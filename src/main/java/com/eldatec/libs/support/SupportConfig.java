package com.eldatec.libs.support;

import java.util.Arrays;
import java.util.List;

/**
 * The module's settings, the remote config value under "TFGCustomerSupport": the knowledge-base
 * repository (S3 bucket, folder and keys) and the help-desk proxy. The knowledge-base settings
 * count as changed while they differ from those of the configuration applied before this one (the
 * last whose clearChangedFlags() ran), so the next refresh downloads again; the first configuration
 * applied counts as unchanged.
 */
public abstract class SupportConfig {
    private String kbRepo;
    private String kbBucket;
    private String kbAccessKey;
    private String kbSecretKey;
    private String proxyUrl;
    private String proxyUser;
    private String proxyKey;
    private static List<String> appliedKb;
    private transient List<String> kbBefore = appliedKb;

    protected SupportConfig(String kbBucket, String kbAccessKey, String kbSecretKey) {
        this.kbBucket = kbBucket;
        this.kbAccessKey = kbAccessKey;
        this.kbSecretKey = kbSecretKey;
    }

    public String getKbRepo() {
        return kbRepo;
    }

    public void setKbRepo(String kbRepo) {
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
        return kbBefore != null && !kbBefore.equals(kb());
    }

    public void clearChangedFlags() {
        kbBefore = appliedKb = kb();
    }

    private List<String> kb() {
        return Arrays.asList(kbRepo, kbBucket, kbAccessKey, kbSecretKey);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{kbRepo=" + kbRepo + ", kbBucket=" + kbBucket + ", proxyUrl=" + proxyUrl
                + ", proxyUser=" + proxyUser + ", kbConfigChanged=" + isKbConfigChanged() + "}";
    }
}
