// Stand-in for the AppLovin MAX ad SDK, which no registry serves: an ad as its listeners receive it.
package com.applovin.mediation;

public interface MaxAd {
}
