/*
 * Stand-in for the AdMob SDK, an ad service that is not rebuilt here: no ad is ever received.
 */
package com.google.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
