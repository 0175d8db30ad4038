/*
 * Passes a rewarded ad's events to the host through FullscreenAdListener and adds the video and
 * reward calls. The host callback is kept in the adapter's rewardedAdCallback, and the adapter is
 * the loaded ad.
 */
package com.google.ads.mediation.mobilefuse

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.mobilefuse.sdk.MobileFuseRewardedAd

internal class RewardedAdListener(
    adapter: MobileFuseAdapter,
    adLoadCallback: MediationAdLoadCallback<MediationRewardedAd?, MediationRewardedAdCallback?>
) : FullscreenAdListener<MediationRewardedAd?, MediationRewardedAdCallback>(adapter, adLoadCallback),
    MobileFuseRewardedAd.Listener {
    override var callback by adapter::rewardedAdCallback

    override fun loadedAd() = adapter

    override fun onShowError(error: AdError) {
        callback?.onAdFailedToShow(error)
    }

    /**
     * This runs inside the posted onAdRendered block, so the host gets opened and then video start
     * before the impression.
     */
    override fun onOpened() {
        super.onOpened()
        callback?.onVideoStart()
    }

    /**
     * One network reward event gives the host reward and then video complete, in that order.
     */
    override fun onUserEarnedReward() = post {
        callback?.onUserEarnedReward()
        callback?.onVideoComplete()
    }
}
