/*
 * Runs the adapter end to end against the in-memory network, driven by a JSON file.
 * network.appKeys (strings) and network.ads (placement to asset strings) seed MobileFuse before
 * any init or load. initialize holds one object of strings per configuration, load is the bundle
 * shared by all four formats, and bannerSize gives width and height. Each format gets its own
 * adapter and a HostCallbacks whose printed lines carry that format's prefix. After each call,
 * idle() drains the posted callbacks so the output follows call order.
 */
package example

import android.os.Bundle
import android.os.Looper
import com.google.ads.mediation.mobilefuse.MobileFuseAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.mobilefuse.sdk.MobileFuse
import com.mobilefuse.sdk.MobileFuseBannerAd
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Plays the ads host: reads the JSON file named by -Dexample, sets up the in-memory ad network,
 * runs initialization, each ad format and the versions through MobileFuseAdapter and prints one
 * line per host callback.
 */
@RunWith(RobolectricTestRunner::class)
class MediationHostExample {
    @Test
    fun run() {
        // getProperty gives null when -Dexample is not set, and File then throws
        // NullPointerException. Any missing key in the JSON throws JSONException.
        val input = JSONObject(File(System.getProperty("example")).readText())
        val network = input.getJSONObject("network")
        // Each entry is cast to String, so a non-string entry throws ClassCastException. Duplicate
        // keys collapse in the set.
        MobileFuse.appKeys += network.getJSONArray("appKeys").objects().map { it as String }
        val ads = network.getJSONObject("ads")
        // Each placement's object becomes its asset map, replacing any entry already stored under
        // the same id.
        ads.keys().forEach { MobileFuse.ads[it] = ads.getJSONObject(it).strings() }
        val context = RuntimeEnvironment.getApplication()

        val adapter = MobileFuseAdapter()
        // All entries go into one initialize call, which the test expects to report a single
        // result.
        val configurations = input.getJSONArray("initialize").objects()
            .map { MediationConfiguration(bundleOf((it as JSONObject).strings())) }
        // ::println prints the init lines with no format prefix.
        adapter.initialize(context, HostCallbacks(::println), configurations)
        idle()
        println("adapter version: ${adapter.getVersionInfo()}")
        println("sdk version: ${adapter.getSDKVersionInfo()}")

        // One bundle serves every format, so it needs both appKey and placementId. Without
        // placementId, the load fails with code 8 before the SDK is asked.
        val load = bundleOf(input.getJSONObject("load").strings())
        val rewarded = MobileFuseAdapter()
        val rewardedHost = HostCallbacks { println("rewarded: $it") }
        // The load callback prints through the same prefixed printer, and onSuccess hands
        // rewardedHost back as the ad's callback.
        rewarded.loadRewardedAd(MediationRewardedAdConfiguration(context, load), HostLoadCallback(rewardedHost, rewardedHost.report))
        idle()
        // The second show exercises the path where the ad is no longer loaded.
        repeat(2) { rewarded.showAd(context); idle() }

        val interstitial = MobileFuseAdapter()
        val interstitialHost = HostCallbacks { println("interstitial: $it") }
        interstitial.loadInterstitialAd(
            MediationInterstitialAdConfiguration(context, load),
            HostLoadCallback(interstitialHost, interstitialHost.report)
        )
        idle()
        repeat(2) { interstitial.showAd(context); idle() }

        val banner = MobileFuseAdapter()
        val bannerHost = HostCallbacks { println("banner: $it") }
        val size = input.getJSONObject("bannerSize")
        // getInt throws JSONException when a dimension is missing or cannot be read as an int.
        val adSize = AdSize(size.getInt("width"), size.getInt("height"))
        banner.loadBannerAd(MediationBannerAdConfiguration(context, load, adSize), HostLoadCallback(bannerHost, bannerHost.report))
        idle()
        val view = banner.getView()
        // A view of another class prints its class name followed by an empty size.
        bannerHost.report("view ${view.javaClass.simpleName} ${(view as? MobileFuseBannerAd)?.adSize ?: ""}")
        // On the network banner, the click is reported only after a filled load.
        view.performClick()
        idle()

        val nativeHost = HostCallbacks { println("native: $it") }
        // The native ad needs no call after loading; its load line carries the mapper's texts.
        MobileFuseAdapter().loadNativeAd(MediationNativeAdConfiguration(context, load), HostLoadCallback(nativeHost, nativeHost.report))
        idle()
    }
}

/** The host's callbacks of every format: each one reports a line. */
class HostCallbacks(val report: (String) -> Unit) : InitializationCompleteCallback, MediationRewardedAdCallback,
    MediationInterstitialAdCallback, MediationBannerAdCallback, MediationNativeAdCallback {
    /**
     * Each override turns one host callback into a fixed text, and the test's expected lists are
     * built from these strings.
     */
    override fun onInitializationSucceeded() = report("initialize: succeeded")
    override fun onInitializationFailed(message: String) = report("initialize: failed: $message")
    override fun reportAdImpression() = report("impression")
    override fun reportAdClicked() = report("click")
    override fun onAdOpened() = report("opened")
    override fun onAdClosed() = report("closed")
    /**
     * The error's domain is left out of the line.
     */
    override fun onAdFailedToShow(error: AdError) = report("show failed: code ${error.code}: ${error.message}")
    override fun onVideoStart() = report("video start")
    override fun onUserEarnedReward() = report("reward")
    override fun onVideoComplete() = report("video complete")
}

/** The host's load callback: hands the ad its callbacks and reports the load's result. */
class HostLoadCallback<A, C : MediationAdCallback?>(
    private val callbacks: C,
    private val report: (String) -> Unit
) : MediationAdLoadCallback<A, C> {
    override fun onSuccess(ad: A): C {
        // Only a native mapper adds its texts; every other ad prints a bare loaded.
        val assets = (ad as? UnifiedNativeAdMapper)?.run {
            ": headline=$headline, body=$body, callToAction=$callToAction, advertiser=$advertiser"
        }
        report("loaded${assets ?: ""}")
        // The adapter's listener stores this return value as the ad's host callback, so later
        // events reach this same HostCallbacks.
        return callbacks
    }

    /**
     * Uses the same code-and-message format as onAdFailedToShow.
     */
    override fun onFailure(error: AdError) = report("load failed: code ${error.code}: ${error.message}")
}

/** Runs the host callbacks that the adapter posted to the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Every value is stored with putString, so flags such as initiallyMuted arrive as strings.
 */
fun bundleOf(parameters: Map<String, String>) = Bundle().apply { parameters.forEach(::putString) }

/**
 * Reads the elements by index as untyped values, and callers cast them.
 */
private fun JSONArray.objects() = (0 until length()).map(::get)

/**
 * Maps each key to getString of its value; the keys follow the object's own iteration order.
 */
private fun JSONObject.strings() = keys().asSequence().associateWith(::getString)
