/*
 * Stand-in for the AdMob SDK, an ad service that is not rebuilt here: no ad is ever received.
 */
package com.google.ads;

public interface Ad {
}
