/*
 * Stand-in for the Flexion FDK (com.flexionmobile.fdk, a billing service that no registry serves):
 * the members the purchases part calls. The store here is FLX.store: it starts, holds no catalogue
 * and no owned items, and a purchase does not complete (unpaid). Only tests put another store there.
 */
package com.flexionmobile.fdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class FLX {

    /** What the device's Flexion store answers. */
    public static Store store = new Store();

    public static class Store {
        public ChannelInfo channel() {
            return new ChannelInfo("none", Uri.EMPTY);
        }

        /** The catalogue entries of the given definitions that the store sells. */
        public List<Item> items(List<ItemDefinition> definitions) {
            return Collections.emptyList();
        }

        /** Purchases the player owns. */
        public List<PurchaseResult> ownedPurchases() {
            return Collections.emptyList();
        }

        public PurchaseResult purchase(ItemDefinition definition, String developerPayload) {
            return new PurchaseResult(definition, PurchaseResultCode.FAILED, "The purchase did not complete", null);
        }
    }

    public interface Action {
        void run();
    }

    public interface Callback<T> {
        void call(T value);
    }

    public static final class Error {
        private final String message;

        public Error(String message) {
            this.message = message;
        }

        public String message() {
            return message;
        }
    }

    public static final class ChannelInfo {
        private final String channelName;
        private final Uri storePageUri;

        public ChannelInfo(String channelName, Uri storePageUri) {
            this.channelName = channelName;
            this.storePageUri = storePageUri;
        }

        public String getChannelName() {
            return channelName;
        }

        public Uri getStorePageUri() {
            return storePageUri;
        }
    }

    public static final class Item {
        private final String id, price, title, priceCurrencyCode;
        private final long priceAmountMicros;

        public Item(String id, String price, long priceAmountMicros, String title, String priceCurrencyCode) {
            this.id = id;
            this.price = price;
            this.priceAmountMicros = priceAmountMicros;
            this.title = title;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getId() { return id; }
        public String getPrice() { return price; }
        public long getPriceAmountMicros() { return priceAmountMicros; }
        public String getTitle() { return title; }
        public String getPriceCurrencyCode() { return priceCurrencyCode; }
    }

    public static final class Purchase {
        private final String orderId, purchaseJson, signature;
        private final Item item;
        private final Date purchaseTime;

        public Purchase(String orderId, Item item, Date purchaseTime, String purchaseJson, String signature) {
            this.orderId = orderId;
            this.item = item;
            this.purchaseTime = purchaseTime;
            this.purchaseJson = purchaseJson;
            this.signature = signature;
        }

        public String getOrderId() { return orderId; }
        public Item getItem() { return item; }
        public Date getPurchaseTime() { return purchaseTime; }
        public String getPurchaseJson() { return purchaseJson; }
        public String getSignature() { return signature; }
    }

    public static final class BillingServiceResult {
        private final BillingService billingService;
        private final List<Item> items;
        private final List<PurchaseResult> purchases;

        BillingServiceResult(BillingService billingService, List<Item> items, List<PurchaseResult> purchases) {
            this.billingService = billingService;
            this.items = items;
            this.purchases = purchases;
        }

        public BillingService getBillingService() { return billingService; }
        public List<Item> getItems() { return items; }
        public List<PurchaseResult> getPurchases() { return purchases; }
    }

    /** One asynchronous step of the FDK: configured, then start() answers onSuccess or onError. */
    public static class Request<S extends Request<S>> {
        Action onSuccess = () -> { };
        Callback<Error> onError = error -> { };

        @SuppressWarnings("unchecked")
        public S onSuccess(Action onSuccess) {
            this.onSuccess = onSuccess;
            return (S) this;
        }

        @SuppressWarnings("unchecked")
        public S onError(Callback<Error> onError) {
            this.onError = onError;
            return (S) this;
        }

        /**
         * Unlike the FDK, whose steps can fail, start here always answers onSuccess at once, on
         * the calling thread, and never calls onError.
         */
        public void start() {
            onSuccess.run();
        }
    }

    public static final class ApplicationInit extends Request<ApplicationInit> {
        /**
         * The context is ignored in this stub, unlike in the FDK.
         */
        public ApplicationInit context(Context context) {
            return this;
        }
    }

    public static final class StartupFlow extends Request<StartupFlow> {
        /**
         * The activity is ignored in this stub, unlike in the FDK.
         */
        public StartupFlow activity(Activity activity) {
            return this;
        }
    }

    public static final class BillingServiceBuilder {
        private List<ItemDefinition> definitions = new ArrayList<>();
        private Callback<PurchaseResult> purchaseListener = result -> { };
        private Callback<BillingServiceResult> onSuccess = result -> { };
        private Callback<Error> onError = error -> { };

        public BillingServiceBuilder itemDefinitions(List<ItemDefinition> definitions) {
            this.definitions = definitions;
            return this;
        }

        public BillingServiceBuilder purchaseListener(Callback<PurchaseResult> purchaseListener) {
            this.purchaseListener = purchaseListener;
            return this;
        }

        public BillingServiceBuilder onSuccess(Callback<BillingServiceResult> onSuccess) {
            this.onSuccess = onSuccess;
            return this;
        }

        public BillingServiceBuilder onError(Callback<Error> onError) {
            this.onError = onError;
            return this;
        }

        /**
         * The service is always built at once, on the calling thread, so onError is never called,
         * unlike in the FDK; the lists come from FLX.store.
         */
        public void start() {
            BillingService service = new BillingService(purchaseListener);
            onSuccess.call(new BillingServiceResult(service, store.items(definitions), store.ownedPurchases()));
        }
    }

    /**
     * The context is ignored in this stub; the answer is whatever FLX.store gives, which by
     * default is a channel named none with an empty URI.
     */
    public static ChannelInfo getCurrentChannelInfo(Context context) {
        return store.channel();
    }

    public static ApplicationInit initApplication() {
        return new ApplicationInit();
    }

    public static StartupFlow initStartupFlow() {
        return new StartupFlow();
    }

    public static BillingServiceBuilder createBillingService(Activity activity) {
        return new BillingServiceBuilder();
    }

    private FLX() {
    }
}
