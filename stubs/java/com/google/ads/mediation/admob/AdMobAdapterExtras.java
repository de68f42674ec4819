/*
 * Stand-in for the AdMob SDK, an ad service that is not rebuilt here: no ad is ever received.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapterExtras {

    public AdMobAdapterExtras addExtra(String key, Object value) {
        return this;
    }
}
