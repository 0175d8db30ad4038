// Stand-in for the ad network's SDK (com.mobilefuse.sdk), which no registry here serves: an
// in-memory ad network. The host (the example or a test) fills its app keys and its ads; events
// fire at once on the caller's thread.
package com.mobilefuse.sdk

import android.content.Context
import android.util.Log
import android.view.View

object MobileFuse {
    /** The app keys that the network knows. */
    val appKeys = mutableSetOf<String>()

    /** The network's ads by placement id: asset name → value. */
    val ads = mutableMapOf<String, Map<String, String>>()

    var version = "1.9.2-stub"

    fun init(context: Context, appKey: String, listener: SdkInitListener) {
        if (appKey in appKeys) listener.onInitSuccess() else listener.onInitError()
    }

    fun getSdkVersion() = version

    /** Reports the load of the placement's ad to the listener; true when the network has one. */
    internal fun fill(placementId: String, listener: BaseAdListener?): Boolean {
        val filled = placementId in ads
        if (filled) listener?.onAdLoaded() else listener?.onAdNotFilled()
        return filled
    }
}

interface SdkInitListener {
    fun onInitSuccess()
    fun onInitError()
}

interface BaseAdListener {
    fun onAdLoaded()
    fun onAdNotFilled()
    fun onAdRendered()
    fun onAdClicked()
    fun onAdExpired()
    fun onAdError(message: String)
}

/** A full-screen ad: shown, it renders, then closes, and it is no longer loaded. */
abstract class MobileFuseFullscreenAd<L : MobileFuseFullscreenAd.Listener>(
    val context: Context,
    val placementId: String
) {
    interface Listener : BaseAdListener {
        fun onAdClosed()
    }

    private var listener: L? = null
    var isLoaded = false
        private set
    var isMuted = false
        private set

    fun setMuted(muted: Boolean) {
        isMuted = muted
    }

    fun setListener(listener: L) {
        this.listener = listener
    }

    fun loadAd() {
        isLoaded = placementId in MobileFuse.ads
        MobileFuse.fill(placementId, listener)
    }

    fun showAd() {
        isLoaded = false
        val listener = listener ?: return
        listener.onAdRendered()
        onShown(listener)
        listener.onAdClosed()
    }

    protected open fun onShown(listener: L) {}
}

class MobileFuseInterstitialAd(context: Context, placementId: String) :
    MobileFuseFullscreenAd<MobileFuseFullscreenAd.Listener>(context, placementId)

class MobileFuseRewardedAd(context: Context, placementId: String) :
    MobileFuseFullscreenAd<MobileFuseRewardedAd.Listener>(context, placementId) {
    interface Listener : MobileFuseFullscreenAd.Listener {
        fun onUserEarnedReward()
    }

    override fun onShown(listener: Listener) = listener.onUserEarnedReward()
}

/** A banner: loaded, it renders, and a click on it is reported. */
class MobileFuseBannerAd(context: Context, val placementId: String, val adSize: AdSize) : View(context) {
    enum class AdSize { BANNER_320x50, BANNER_300x50, BANNER_300x250, BANNER_728x90 }

    interface Listener : BaseAdListener

    private var listener: Listener? = null
    private var loaded = false
    var isMuted = false
        private set

    init {
        setOnClickListener { if (loaded) listener?.onAdClicked() }
    }

    fun setMuted(muted: Boolean) {
        isMuted = muted
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun loadAd() {
        loaded = MobileFuse.fill(placementId, listener)
        if (loaded) listener?.onAdRendered()
    }
}

/** A native ad: its texts are the assets of the network's ad for its placement. */
class MobileFuseNativeAd(val context: Context, val placementId: String) {
    interface Listener : BaseAdListener

    private var listener: Listener? = null
    private var assets = emptyMap<String, String>()
    val title get() = assets["title"]
    val description get() = assets["description"]
    val callToAction get() = assets["cta"]
    val sponsoredText get() = assets["sponsored"]

    fun setAdListener(listener: Listener) {
        this.listener = listener
    }

    fun loadAd() {
        assets = MobileFuse.ads[placementId].orEmpty()
        MobileFuse.fill(placementId, listener)
    }
}

object StabilityHelper {
    fun logException(source: Any, exception: Throwable) {
        Log.w("MobileFuse", "Exception in ${source.javaClass.simpleName}", exception)
    }
}
