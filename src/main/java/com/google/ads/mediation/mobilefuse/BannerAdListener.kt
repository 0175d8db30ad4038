/*
 * Passes a banner's network events to the host through AdListener. The banner keeps its host
 * callback in the adapter's bannerAdCallback, and the adapter itself is the loaded ad given to
 * onSuccess.
 */
package com.google.ads.mediation.mobilefuse

import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.mobilefuse.sdk.MobileFuseBannerAd

internal class BannerAdListener(
    adapter: MobileFuseAdapter,
    adLoadCallback: MediationAdLoadCallback<MediationBannerAd?, MediationBannerAdCallback?>
) : AdListener<MediationBannerAd?, MediationBannerAdCallback>(adapter, adLoadCallback), MobileFuseBannerAd.Listener {
    override var callback by adapter::bannerAdCallback

    override fun loadedAd() = adapter
}
