/* Stand-in for the AppLovin MAX SDK (not served by any registry): called members only. */
package com.applovin.mediation;

public class MaxAdViewConfiguration {
    public enum AdaptiveType { NONE, ANCHORED, INLINE }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        public Builder setAdaptiveType(AdaptiveType type) { return this; }
        public Builder setAdaptiveWidth(int width) { return this; }
        public MaxAdViewConfiguration build() { return new MaxAdViewConfiguration(); }
    }
}
