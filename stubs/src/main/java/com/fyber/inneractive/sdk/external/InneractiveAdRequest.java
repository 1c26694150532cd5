/*
 * Stand-in for the Fyber Marketplace SDK (com.fyber.inneractive.sdk.external), which no registry here
 * serves: the members the older ads SDK calls. A request fills with a plain placeholder ad and
 * callbacks come on the main thread in the SDK's order.
 */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    public InneractiveAdRequest(String spotId) {
    }
}
