// Stand-in for the AppLovin MAX ad SDK, which no registry serves: an interstitial that fetches and
// shows nothing; a load makes it ready, and showing it reports it displayed, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        ready = true;
        listener.onAdLoaded(new MaxAd() { });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        MaxAd ad = new MaxAd() { };
        // Reports the ad displayed and then hidden at once; in the SDK, hidden comes only when the
        // user closes the ad.
        listener.onAdDisplayed(ad);
        ready = false;
        listener.onAdHidden(ad);
    }
}
