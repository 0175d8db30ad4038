/*
 * Passes an interstitial's network events to the host through FullscreenAdListener. The host
 * callback is kept in the adapter's interstitialAdCallback, and the adapter is the loaded ad.
 */
package com.google.ads.mediation.mobilefuse

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback

internal class InterstitialAdListener(
    adapter: MobileFuseAdapter,
    adLoadCallback: MediationAdLoadCallback<MediationInterstitialAd?, MediationInterstitialAdCallback?>
) : FullscreenAdListener<MediationInterstitialAd?, MediationInterstitialAdCallback>(adapter, adLoadCallback) {
    override var callback by adapter::interstitialAdCallback

    override fun loadedAd() = adapter

    /**
     * AdListener calls this only for an error that comes after a successful load. An error before
     * the load goes to the load callback.
     */
    override fun onShowError(error: AdError) {
        callback?.onAdFailedToShow(error)
    }
}
