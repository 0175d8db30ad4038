/*
 * Connects Google Mobile Ads mediation to the MobileFuse SDK, with one adapter object handling
 * rewarded, interstitial, banner and native requests. Each load method passes a lambda to
 * initializeSdkForAdLoad, which supplies a placement ID. The lambda then builds the matching
 * MobileFuse ad, applies the configured mute state, attaches a listener tied back to this adapter
 * and calls loadAd. Rewarded, interstitial and banner ads are kept in fields so that later showAd
 * and getView calls from the mediation layer can reach them. A load must therefore come before a
 * show on the same instance.
 */
package com.google.ads.mediation.mobilefuse

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.mediation.VersionInfo
import com.mobilefuse.sdk.MobileFuseBannerAd
import com.mobilefuse.sdk.MobileFuseInterstitialAd
import com.mobilefuse.sdk.MobileFuseNativeAd
import com.mobilefuse.sdk.MobileFuseRewardedAd
import com.mobilefuse.sdk.StabilityHelper

class MobileFuseAdapter : Adapter(), MediationRewardedAd, MediationBannerAd, MediationInterstitialAd {
    /**
     * Bound to the main looper, so anything posted through it runs on the Android UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    private var rewardedAd: MobileFuseRewardedAd? = null
    private var interstitialAd: MobileFuseInterstitialAd? = null
    private var bannerAd: MobileFuseBannerAd? = null
    /**
     * Saved before the SDK starts so that getView can still build a placeholder View when no
     * banner ad exists.
     */
    private var bannerAdContext: Context? = null
    /**
     * The callback fields are public and start as null; in this class they are only read, on the
     * failure paths of showAd.
     */
    var rewardedAdCallback: MediationRewardedAdCallback? = null
    var interstitialAdCallback: MediationInterstitialAdCallback? = null
    var bannerAdCallback: MediationBannerAdCallback? = null
    var nativeAdCallback: MediationNativeAdCallback? = null
    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        configurations: List<MediationConfiguration>
    ) {
        // Collect the distinct non-blank app keys of all configurations
        val appKeys = configurations.mapNotNull { config ->
            config.appKeyOrNull?.trim()?.takeIf(String::isNotBlank)
        }.toSet()

        // The set is empty when every configuration lacks a key or has only whitespace, for
        // example "" and "  ". Initialization then fails with code 8 and the SDK is never started.
        if (appKeys.isEmpty()) {
            val error = AdMobError(8, "Missing AppKey")
            initializationCompleteCallback.onInitializationFailed(error.message)
            return
        }

        // All keys go in one call. For example, configurations holding "abc", " abc " and ""
        // reduce to the single key "abc".
        MobileFuseHelper.initSdkWithMultipleAppKeys(
            context,
            appKeys,
            InitializeCallback(initializationCompleteCallback)
        )
    }

    override fun loadRewardedAd(
        adConfiguration: MediationRewardedAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationRewardedAd?, MediationRewardedAdCallback?>
    ) {
        // The lambda runs only with a placement ID supplied by initializeSdkForAdLoad, which also
        // receives the load callback.
        initializeSdkForAdLoad(adConfiguration, adLoadCallback) { placementId ->
            loadMobileFuseRewardedAd(
                placementId,
                adConfiguration,
                adLoadCallback
            )
        }
    }

    /**
     * Builds a new rewarded ad and starts its load. Any Throwable from construction, setup or
     * loadAd is logged and reported through onAdapterInternalFailure, so the exception never
     * reaches the caller.
     */
    private fun loadMobileFuseRewardedAd(
        placementId: String,
        admobAdConfiguration: MediationAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationRewardedAd?, MediationRewardedAdCallback?>
    ) {
        try {
            val context = admobAdConfiguration.context
            // Replaces any rewarded ad kept from an earlier load on this instance.
            rewardedAd = MobileFuseRewardedAd(context, placementId)
            rewardedAd?.apply {
                // The mute flag is set only when the configuration provides one; null leaves the
                // SDK default in place.
                admobAdConfiguration.initiallyMutedOrNull?.let { muted -> setMuted(muted) }
                // The listener is attached before loadAd so that load events have a target.
                setListener(RewardedAdListener(this@MobileFuseAdapter, adLoadCallback))
                loadAd()
            }
        } catch (ex: Throwable) {
            StabilityHelper.logException(this, ex)
            adLoadCallback.onAdapterInternalFailure()
        }
    }

    /**
     * The rewarded ad takes priority. Because showRewardedAd returns Unit, which is non-null, the
     * elvis branch runs only when rewardedAd is null. If neither ad exists, nothing is shown and
     * no callback fires.
     */
    override fun showAd(context: Context) {
        rewardedAd?.let {
            showRewardedAd(context)
        } ?: interstitialAd?.let {
            showInterstitialAd(context)
        }
    }

    private fun showRewardedAd(context: Context) {
        try {
            // The ad is shown only when the SDK reports it as loaded. Otherwise,
            // ERROR_CODE_AD_NOT_LOADED is reported.
            if (rewardedAd?.isLoaded == true) {
                rewardedAd?.showAd()
            } else {
                // With no callback set, the failure to show is dropped silently.
                if (rewardedAdCallback != null) {
                    val error = AdMobError(
                        ERROR_CODE_AD_NOT_LOADED,
                        "Can't show MobileFuse Ad due runtime error"
                    )
                    rewardedAdCallback?.onAdFailedToShow(error)
                }
            }
        } catch (ex: Throwable) {
            // Exceptions thrown while showing are only logged; no failure callback is sent from
            // this path.
            StabilityHelper.logException(this, ex)
        }
    }

    /**
     * Works like showRewardedAd: it shows the ad only when isLoaded is true and otherwise reports
     * ERROR_CODE_AD_NOT_LOADED if a callback exists.
     */
    private fun showInterstitialAd(context: Context) {
        try {
            if (interstitialAd?.isLoaded == true) {
                interstitialAd?.showAd()
            } else {
                if (interstitialAdCallback != null) {
                    val error = AdMobError(
                        ERROR_CODE_AD_NOT_LOADED,
                        "Can't show MobileFuse Ad due runtime error"
                    )
                    interstitialAdCallback?.onAdFailedToShow(error)
                }
            }
        } catch (ex: Throwable) {
            StabilityHelper.logException(this, ex)
        }
    }

    override fun loadInterstitialAd(
        adConfiguration: MediationInterstitialAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationInterstitialAd?, MediationInterstitialAdCallback?>
    ) {
        initializeSdkForAdLoad(adConfiguration, adLoadCallback) { placementId ->
            loadMobileFuseInterstitialAd(
                placementId,
                adConfiguration,
                adLoadCallback
            )
        }
    }

    /**
     * Same sequence as the rewarded load: construct, optionally mute, attach the listener, then
     * load. Any Throwable ends in onAdapterInternalFailure.
     */
    private fun loadMobileFuseInterstitialAd(
        placementId: String,
        admobAdConfiguration: MediationAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationInterstitialAd?, MediationInterstitialAdCallback?>
    ) {
        try {
            val context = admobAdConfiguration.context
            interstitialAd = MobileFuseInterstitialAd(context, placementId)
            interstitialAd?.apply {
                admobAdConfiguration.initiallyMutedOrNull?.let { muted -> setMuted(muted) }
                setListener(InterstitialAdListener(this@MobileFuseAdapter, adLoadCallback))
                loadAd()
            }
        } catch (ex: Throwable) {
            StabilityHelper.logException(this, ex)
            adLoadCallback.onAdapterInternalFailure()
        }
    }

    override fun loadBannerAd(
        adConfiguration: MediationBannerAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationBannerAd?, MediationBannerAdCallback?>
    ) {
        // The context and converted size are captured before initialization, so the lambda and
        // getView use these values.
        bannerAdContext = adConfiguration.context
        val adSize = adConfiguration.adSize.mobileFuseAdSize
        initializeSdkForAdLoad(adConfiguration, adLoadCallback) { placementId ->
            loadMobileFuseBannerAd(
                placementId,
                adSize,
                adConfiguration,
                adLoadCallback
            )
        }
    }

    private fun loadMobileFuseBannerAd(
        placementId: String,
        adSize: MobileFuseBannerAd.AdSize,
        admobAdConfiguration: MediationAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<MediationBannerAd?, MediationBannerAdCallback?>
    ) {
        try {
            val context = admobAdConfiguration.context
            // Any earlier banner stored in this field is replaced.
            bannerAd = MobileFuseBannerAd(context, placementId, adSize)
            bannerAd?.apply {
                admobAdConfiguration.initiallyMutedOrNull?.let { muted -> setMuted(muted) }
                setListener(BannerAdListener(this@MobileFuseAdapter, adLoadCallback))
                loadAd()
            }
        } catch (ex: Throwable) {
            StabilityHelper.logException(this, ex)
            adLoadCallback.onAdapterInternalFailure()
        }
    }

    /**
     * Before a banner is built, or after its construction throws, this returns an empty View made
     * from the saved context. Because bannerAd is returned as a View here, MobileFuseBannerAd must
     * be a View type.
     */
    override fun getView(): View {
        return bannerAd ?: View(bannerAdContext)
    }

    override fun loadNativeAd(
        adConfiguration: MediationNativeAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper?, MediationNativeAdCallback?>
    ) {
        initializeSdkForAdLoad(adConfiguration, adLoadCallback) { placementId ->
            loadMobileFuseNativeAd(
                placementId,
                adConfiguration,
                adLoadCallback
            )
        }
    }

    /**
     * The native ad is not stored in a field. The listener receives the ad, the configuration and
     * the load callback, and this instance holds no other reference to the ad.
     */
    private fun loadMobileFuseNativeAd(
        placementId: String,
        admobAdConfiguration: MediationNativeAdConfiguration,
        adLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper?, MediationNativeAdCallback?>
    ) {
        try {
            val context = admobAdConfiguration.context
            val nativeAd = MobileFuseNativeAd(context, placementId)
            nativeAd.setAdListener(
                NativeAdListener(this@MobileFuseAdapter, nativeAd, admobAdConfiguration, adLoadCallback)
            )
            // loadAd is called only after the listener is set, matching the order used for the
            // other formats.
            nativeAd.loadAd()
        } catch (ex: Throwable) {
            StabilityHelper.logException(this, ex)
            adLoadCallback.onAdapterInternalFailure()
        }
    }

    /**
     * Returns the precomputed top-level SDK version value without doing any work.
     */
    override fun getSDKVersionInfo(): VersionInfo {
        return mobileFuseSdkVersionInfo
    }

    override fun getVersionInfo(): VersionInfo {
        return adapterVersionInfo
    }

    /**
     * These error codes are reported under DOMAIN. The show paths use ERROR_CODE_AD_NOT_LOADED
     * when the SDK reports that an ad is not loaded.
     */
    companion object {
        const val DOMAIN = "com.google.ads.mediation.mobilefuse"
        const val ERROR_CODE_SDK_INIT = 0
        const val ERROR_CODE_NOT_AVAILABLE = 1
        const val ERROR_CODE_AD_EXPIRED = 2
        const val ERROR_CODE_AD_RUNTIME_ERROR = 3
        const val ERROR_CODE_AD_NOT_LOADED = 4
    }
}
