package com.google.ads.mediation.mobilefuse

import com.google.ads.mediation.mobilefuse.MobileFuseAdapter.Companion.ERROR_CODE_AD_EXPIRED
import com.google.ads.mediation.mobilefuse.MobileFuseAdapter.Companion.ERROR_CODE_AD_RUNTIME_ERROR
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.mobilefuse.sdk.BaseAdListener
import com.mobilefuse.sdk.MobileFuseFullscreenAd

/**
 * Passes the network's events of one ad on to the host's callbacks, posted on the adapter's
 * handler. Shared by the listeners of all formats.
 */
internal abstract class AdListener<A, C : MediationAdCallback>(
    protected val adapter: MobileFuseAdapter,
    private val adLoadCallback: MediationAdLoadCallback<A, C?>
) : BaseAdListener {
    /** The host's callback for the loaded ad, kept in the adapter. */
    protected abstract var callback: C?
    private var loaded = false

    /** What the load callback's onSuccess is given. */
    protected abstract fun loadedAd(): A

    override fun onAdLoaded() = post {
        loaded = true
        callback = adLoadCallback.onSuccess(loadedAd())
    }

    override fun onAdNotFilled() = post { adLoadCallback.onAdNotFilledFailure() }

    override fun onAdExpired() = post {
        if (!loaded) adLoadCallback.onFailure(AdMobError(ERROR_CODE_AD_EXPIRED, "MobileFuse Ad expired"))
    }

    override fun onAdError(message: String) = post {
        val error = AdMobError(ERROR_CODE_AD_RUNTIME_ERROR, message)
        if (loaded) onShowError(error) else adLoadCallback.onFailure(error)
    }

    override fun onAdRendered() = post {
        onOpened()
        callback?.reportAdImpression()
    }

    override fun onAdClicked() = post { callback?.reportAdClicked() }

    /** Only a full-screen ad reports an error after its load, and its opening. */
    protected open fun onShowError(error: AdError) {}

    protected open fun onOpened() {}

    protected fun post(action: () -> Unit) {
        adapter.handler.post(action)
    }
}

/**
 * The listener of a full-screen ad: it is opened when rendered, and closed.
 */
internal abstract class FullscreenAdListener<A, C : MediationAdCallback>(
    adapter: MobileFuseAdapter,
    adLoadCallback: MediationAdLoadCallback<A, C?>
) : AdListener<A, C>(adapter, adLoadCallback), MobileFuseFullscreenAd.Listener {
    override fun onOpened() {
        callback?.onAdOpened()
    }

    override fun onAdClosed() = post { callback?.onAdClosed() }
}
