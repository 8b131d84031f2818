// Stand-in for AppLovin MAX's MaxReward (the real SDK can't be had here): the reward handed to
// MaxRewardedAdListener.onUserRewarded.
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();

    int getAmount();
}
