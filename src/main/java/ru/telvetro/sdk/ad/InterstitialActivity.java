/*
 * Holds the close and open action strings; AudioBannerAd passes ACTION_CLOSE to sendAction.
 */
package ru.telvetro.sdk.ad;

public class InterstitialActivity {

    static final String ACTION_CLOSE = "com.digitalbox.sdk.ad.interstitial.action.close";

    static final String ACTION_OPEN = "com.digitalbox.sdk.ad.interstitial.action.open";
}
