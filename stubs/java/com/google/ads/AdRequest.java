/*
 * Stand-in for the AdMob SDK, an ad service that is not rebuilt here: no ad is ever received.
 */
package com.google.ads;

import com.google.ads.mediation.admob.AdMobAdapterExtras;

public class AdRequest {

    public enum ErrorCode {
    }

    public AdRequest setNetworkExtras(AdMobAdapterExtras extras) {
        return this;
    }
}
