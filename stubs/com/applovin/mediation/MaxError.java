// Stand-in for the AppLovin MAX ad SDK, which no registry serves: the error its listeners receive.
package com.applovin.mediation;

public interface MaxError {
}
