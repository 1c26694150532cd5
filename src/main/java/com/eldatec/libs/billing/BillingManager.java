package com.eldatec.libs.billing;

/**
 * The paying-user check that the ads and support libraries read. The purchases facade
 * (PurchasesStoreManager) takes this place once a store is built and answers from what its store
 * knows; until then nobody has paid.
 */
public class BillingManager {

    private static BillingManager instance;

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    protected BillingManager() {
        synchronized (BillingManager.class) {
            instance = this;
        }
    }

    public boolean isPayingUser() {
        return false;
    }
}
