/* Stand-in for the AppLovin MAX SDK (not served by any registry): the activity a shown full-screen ad runs in. */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/** Shows the ad showAd started it for as a plain panel; a tap or back finishes it, and the ad is hidden. */
public class MaxFullscreenAdActivity extends Activity {
    /** The ad that showAd started this activity for. */
    static MaxInterstitialAd showing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View placeholder = new View(this);
        placeholder.setBackgroundColor(Color.DKGRAY);
        placeholder.setOnClickListener(v -> finish());
        setContentView(placeholder);
        if (savedInstanceState == null) showing.onDisplayed();
    }

    @Override
    public void finish() {
        super.finish();
        MaxInterstitialAd ad = showing;
        showing = null;
        if (ad != null) ad.onHidden(ad.shown);
    }
}
