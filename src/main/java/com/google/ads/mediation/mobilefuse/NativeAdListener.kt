/*
 * Builds the native ad's host-side mapper when the load is reported, and passes the other events
 * through AdListener. The host callback is kept in the adapter's nativeAdCallback.
 */
package com.google.ads.mediation.mobilefuse

import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.mobilefuse.sdk.MobileFuseNativeAd

/**
 * On load, hands the host a mapper that carries the native ad's texts.
 */
internal class NativeAdListener(
    adapter: MobileFuseAdapter,
    private val nativeAd: MobileFuseNativeAd,
    adConfiguration: MediationNativeAdConfiguration,
    adLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper?, MediationNativeAdCallback?>
) : AdListener<UnifiedNativeAdMapper?, MediationNativeAdCallback>(adapter, adLoadCallback), MobileFuseNativeAd.Listener {
    override var callback by adapter::nativeAdCallback

    /**
     * Reads the texts only when the load is reported, so the mapper holds whatever the network ad
     * has at that moment. Title, description, callToAction and sponsoredText become headline,
     * body, callToAction and advertiser, and a null text stays null.
     */
    override fun loadedAd() = UnifiedNativeAdMapper().apply {
        headline = nativeAd.title
        body = nativeAd.description
        callToAction = nativeAd.callToAction
        advertiser = nativeAd.sponsoredText
    }
}
