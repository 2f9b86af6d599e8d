// Stand-in for the AppLovin MAX ad SDK, which no registry serves: what a banner reports to the app.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
