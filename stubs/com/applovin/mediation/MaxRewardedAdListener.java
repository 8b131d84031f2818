// Stand-in for AppLovin MAX's MaxRewardedAdListener (the real SDK can't be had here): the rewarded
// ad listener, MaxAdListener plus the reward callback.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
