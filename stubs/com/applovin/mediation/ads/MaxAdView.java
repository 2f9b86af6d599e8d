// Stand-in for the AppLovin MAX ad SDK, which no registry serves: an empty banner view that
// fetches nothing, reports each load as done and drops its listener when destroyed.
package com.applovin.mediation.ads;

import android.content.Context;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends View {
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Reports a load at once, unlike the SDK, which first fetches an ad over the network.
        listener.onAdLoaded(new MaxAd() { });
    }

    public void destroy() {
        listener = null;
    }
}
