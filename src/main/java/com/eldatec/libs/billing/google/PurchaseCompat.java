/*
 * Wraps a Google Play billing purchase. It parses the purchase JSON once and copies its fields,
 * which the getters then return. An instance can be built from raw JSON plus a signature, from a
 * billing-library Purchase, or from the string that toString produces. That string holds the item
 * type, the original JSON and the signature, so a purchase can be saved and rebuilt later. The
 * subscription expiry is set separately and stays 0 for anything that is not a subscription.
 */
package com.eldatec.libs.billing.google;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to represent a purchase.
 *
 */
public class PurchaseCompat {
  /**
   * Keys of the JSON that toString writes and buildFromString reads back; renaming one stops
   * strings saved earlier from being rebuilt.
   */
  private static final String STRINGFIED_ITEM_TYPE = "itemType";
  private static final String STRINGFIED_ORIGINAL_JSON = "originalJson";
  private static final String STRINGFIED_SIGNATURE = "signature";

  String mItemType;  // "inapp" or "subs"
  String mOrderId;
  String mPackageName;
  String mSku;
  long mPurchaseTime;
  int mPurchaseState;
  String mDeveloperPayload;
  String mToken;
  String mOriginalJson;
  String mSignature;
  long mSubscriptionExpireTime;
  private JSONObject mParsedJson;

  private Purchase gPurchaseV3;

  /**
   * Parses jsonPurchaseInfo into mParsedJson and copies its fields; optString, optLong and optInt
   * give "" or 0 for keys absent from the JSON.
   */
  public PurchaseCompat(String itemType, String jsonPurchaseInfo, String signature) {
    mItemType = itemType;
    mOriginalJson = jsonPurchaseInfo;
    mSignature = signature;
    try {
      mParsedJson = new JSONObject(mOriginalJson);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    mOrderId = mParsedJson.optString("orderId");
    mPackageName = mParsedJson.optString("packageName");
    mSku = mParsedJson.optString("productId");
    mPurchaseTime = mParsedJson.optLong("purchaseTime");
    mPurchaseState = mParsedJson.optInt("purchaseState");
    mDeveloperPayload = mParsedJson.optString("developerPayload");
    // Prefers the "token" key and falls back to "purchaseToken", so JSON that holds only
    // purchaseToken "t1" yields "t1".
    mToken = mParsedJson.optString("token", mParsedJson.optString("purchaseToken"));
    mSubscriptionExpireTime = 0;
  }

  /**
   * Returns null instead of throwing when the string is not JSON or lacks any of the three keys,
   * since every exception is caught.
   */
  public static PurchaseCompat buildFromString(String stringfied) throws JSONException{
    PurchaseCompat retour = null;

    try{
      JSONObject json = new JSONObject(stringfied);

      String itemType = json.getString(STRINGFIED_ITEM_TYPE);
      String originalJson = json.getString(STRINGFIED_ORIGINAL_JSON);
      String signature = json.getString(STRINGFIED_SIGNATURE);

      retour = new PurchaseCompat(itemType, originalJson, signature);

    } catch (Exception e) {

    }

    return retour;
  }

  public String getItemType() {
    return mItemType;
  }

  public String getOrderId() {
    return mOrderId;
  }

  public String getPackageName() {
    return mPackageName;
  }

  public String getSku() {
    return mSku;
  }

  public long getPurchaseTime() {
    return mPurchaseTime;
  }

  public int getPurchaseState() {
    return mPurchaseState;
  }

  public String getDeveloperPayload() {
    return mDeveloperPayload;
  }

  public String getToken() {
    return mToken;
  }

  public String getOriginalJson() {
    return mOriginalJson;
  }

  public String getSignature() {
    return mSignature;
  }

  /**
   * Joins the order id and the token with a slash, e.g. order "A" and token "B" give "A/B".
   */
  public String getId() {
    return mOrderId + "/" + mToken;
  }

  public boolean isSubscription(){
    return mItemType.equals("subs");
  }

  /**
   * Ignored unless the item type is "subs", so non-subscriptions keep an expiry of 0.
   */
  public void setSubscriptionExpireTime(long subscriptionExpireTime){
    if(this.isSubscription()){
      mSubscriptionExpireTime = subscriptionExpireTime;
    }
  }

  public long getSubscriptionExpireTime(){
    return mSubscriptionExpireTime;
  }

  private static final String STRINGFIED_SUBSCRIPTION_KIND = "androidpublisher#subscriptionPurchase";
  private static final String STRINGFIED_PRODUCT_KIND = "androidpublisher#subscriptionPurchase";

  public PurchaseCompat(String itemType, Purchase purchaseV3) {
    this(itemType, purchaseV3.getOriginalJson(), purchaseV3.getSignature());
    gPurchaseV3 = purchaseV3;
  }

  /**
   * The "kind" check runs after the delegated constructor because it reads mParsedJson, which that
   * constructor sets; the placeholder "" item type becomes "subs" when kind matches the
   * subscription kind, and "inapp" otherwise.
   */
  public PurchaseCompat(Purchase purchaseV3) {
    this("", purchaseV3.getOriginalJson(), purchaseV3.getSignature());
    gPurchaseV3 = purchaseV3;
    mItemType = STRINGFIED_SUBSCRIPTION_KIND.equals(mParsedJson.optString("kind"))?
            "subs" : "inapp";
  }


  /**
   * Produces the JSON that buildFromString accepts, or "" if building it fails.
   */
  @Override
  public String toString() {
    String retour = "";

    try{
      JSONObject json = new JSONObject();
      json.accumulate(STRINGFIED_ORIGINAL_JSON, mOriginalJson);
      json.accumulate(STRINGFIED_SIGNATURE, mSignature);
      json.accumulate(STRINGFIED_ITEM_TYPE, mItemType);
      retour = json.toString();
    } catch (JSONException e) {

    }

    return retour;
  }

  @Override
  public int hashCode() {
    // Hashes the wrapped billing Purchase, which only the two constructors taking a Purchase set.
    return gPurchaseV3.hashCode();
  }
}
