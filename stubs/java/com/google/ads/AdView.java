/*
 * Stand-in for the AdMob SDK, an ad service that is not rebuilt here: no ad is ever received.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.FrameLayout;

/** An empty view. */
public class AdView extends FrameLayout implements Ad {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
