// Stand-in for the ads host's mediation API (com.google.android.gms.ads.mediation), which no
// registry here serves: the types and members that the adapter uses. The host (the example or a
// test) creates the adapter, the configurations and the callbacks.
package com.google.android.gms.ads.mediation

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize

class VersionInfo(val majorVersion: Int, val minorVersion: Int, val microVersion: Int) {
    override fun toString() = "$majorVersion.$minorVersion.$microVersion"
}

/**
 * Every load method is abstract in this stub. In the Google Mobile Ads SDK, Adapter gives them
 * default bodies that fail the load as unsupported, so a real adapter may leave formats out.
 */
abstract class Adapter {
    abstract fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        configurations: List<MediationConfiguration>
    )

    abstract fun getVersionInfo(): VersionInfo
    abstract fun getSDKVersionInfo(): VersionInfo

    abstract fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationRewardedAd?, MediationRewardedAdCallback?>
    )

    abstract fun loadInterstitialAd(
        adConfiguration: MediationInterstitialAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationInterstitialAd?, MediationInterstitialAdCallback?>
    )

    abstract fun loadBannerAd(
        adConfiguration: MediationBannerAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationBannerAd?, MediationBannerAdCallback?>
    )

    abstract fun loadNativeAd(
        adConfiguration: MediationNativeAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper?, MediationNativeAdCallback?>
    )
}

interface InitializationCompleteCallback {
    fun onInitializationSucceeded()
    fun onInitializationFailed(message: String)
}

class MediationConfiguration(val serverParameters: Bundle)

open class MediationAdConfiguration(val context: Context, val serverParameters: Bundle)
class MediationRewardedAdConfiguration(context: Context, serverParameters: Bundle) :
    MediationAdConfiguration(context, serverParameters)
class MediationInterstitialAdConfiguration(context: Context, serverParameters: Bundle) :
    MediationAdConfiguration(context, serverParameters)
class MediationNativeAdConfiguration(context: Context, serverParameters: Bundle) :
    MediationAdConfiguration(context, serverParameters)
class MediationBannerAdConfiguration(context: Context, serverParameters: Bundle, val adSize: AdSize) :
    MediationAdConfiguration(context, serverParameters)

interface MediationAdLoadCallback<A, C> {
    fun onSuccess(ad: A): C
    fun onFailure(error: AdError)
}

interface MediationRewardedAd {
    fun showAd(context: Context)
}

interface MediationInterstitialAd {
    fun showAd(context: Context)
}

interface MediationBannerAd {
    fun getView(): View
}

interface MediationAdCallback {
    fun reportAdImpression()
    fun reportAdClicked()
    fun onAdOpened()
    fun onAdClosed()
}

interface MediationInterstitialAdCallback : MediationAdCallback {
    fun onAdFailedToShow(error: AdError)
}

interface MediationRewardedAdCallback : MediationAdCallback {
    fun onAdFailedToShow(error: AdError)
    fun onVideoStart()
    fun onUserEarnedReward()
    fun onVideoComplete()
}

interface MediationBannerAdCallback : MediationAdCallback

interface MediationNativeAdCallback : MediationAdCallback

open class UnifiedNativeAdMapper {
    var headline: String? = null
    var body: String? = null
    var callToAction: String? = null
    var advertiser: String? = null
}
