/*
 * Drives MobileFuseAdapter the way the host would and records each host callback as one line in
 * events. Each test then compares that list with the expected sequence. The @Before step seeds the
 * in-memory network with a known key and a filled placement, and the helpers build configurations
 * from string maps. Listener events reach the host through the adapter's handler, so tests call
 * idle() before asserting. Some tests drive a listener or MobileFuseHelper directly to reach
 * states that a normal load never produces.
 */
package com.google.ads.mediation.mobilefuse

import android.content.ContextWrapper
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.mobilefuse.sdk.MobileFuse
import com.mobilefuse.sdk.MobileFuseBannerAd
import example.HostCallbacks
import example.HostLoadCallback
import example.bundleOf
import example.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs initialization, each ad format and the versions through MobileFuseAdapter as the host calls
 * it. The network stand-in and MobileFuseHelper keep their state across tests, so each test uses its
 * own app keys.
 */
@RunWith(RobolectricTestRunner::class)
class MobileFuseAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a fresh instance for each test, so this list starts empty every time.
     */
    private val events = mutableListOf<String>()
    /**
     * Every host callback, of any format, appends its line to events through this object.
     */
    private val host = HostCallbacks(events::add)

    @Before
    fun fillNetwork() {
        // appKeys is a set and the ads entry is replaced with equal content, so after the first
        // test this step adds nothing new.
        MobileFuse.appKeys += "ad-key"
        // The values T, D, C and S come back in nativeAdCarriesTheNetworkAssets under the mapper's
        // field names.
        MobileFuse.ads["ad-placement"] =
            mapOf("title" to "T", "description" to "D", "cta" to "C", "sponsored" to "S")
    }

    /**
     * Each map becomes one MediationConfiguration whose entries are bundle strings. All of them go
     * to a single initialize call, so one call can carry several keys.
     */
    private fun initialize(vararg serverParameters: Map<String, String>) =
        MobileFuseAdapter().initialize(context, host, serverParameters.map { MediationConfiguration(bundleOf(it)) })

    /**
     * ad-key is known from fillNetwork. initiallyMuted is passed as a string, and the banner test
     * expects it to arrive as muted.
     */
    private fun adParameters(placementId: String) =
        bundleOf(mapOf("appKey" to "ad-key", "placementId" to placementId, "initiallyMuted" to "true"))

    @Test
    fun initializeSucceedsWhenAnyTrimmedKeySucceeds() {
        MobileFuse.appKeys += "init-key"
        // The first key is unknown, and the second matches only after its spaces are trimmed. One
        // success among the configurations is enough for a single succeeded line.
        initialize(mapOf("appKey" to "init-unknown"), mapOf("appKey" to " init-key "))
        // Both keys are unknown, so the result is one failed line with InitializeCallback's fixed
        // message.
        initialize(mapOf("appKey" to "init-bad-1"), mapOf("appKey" to "init-bad-2"))
        // A blank key and an absent key give Missing AppKey instead of the SDK's failure message.
        initialize(mapOf("appKey" to "  "), mapOf())
        // Each initialize call yields exactly one line, however many configurations it carries.
        assertEquals(
            listOf(
                "initialize: succeeded",
                "initialize: failed: MobileFuse SDK initialization error",
                "initialize: failed: Missing AppKey"
            ),
            events
        )
    }

    @Test
    fun appKeyIsReadFromTheParameterJson() {
        MobileFuse.appKeys += "json-key"
        // With no appKey entry, the key is taken from the JSON string stored under parameter.
        initialize(mapOf("parameter" to """{"appKey":"json-key"}"""))
        // Truncated JSON is expected to end in Missing AppKey rather than an exception reaching
        // the test.
        initialize(mapOf("parameter" to """{"appKey":"""))
        assertEquals(listOf("initialize: succeeded", "initialize: failed: Missing AppKey"), events)
    }

    @Test
    fun failedKeyIsRetried() {
        // The key is not known yet, so this init fails.
        initialize(mapOf("appKey" to "retry-key"))
        MobileFuse.appKeys += "retry-key"
        // The same key, now known, succeeds. This means a FAILED key is tried again rather than
        // having its earlier failure replayed.
        initialize(mapOf("appKey" to "retry-key"))
        assertEquals(listOf("initialize: failed: MobileFuse SDK initialization error", "initialize: succeeded"), events)
    }

    @Test
    fun requestWhileInitializingWaitsForTheInit() {
        MobileFuse.appKeys += "wait-key"
        val results = mutableListOf<Boolean>()
        // Forcing INITIALIZING with no init actually running makes the next request wait instead
        // of asking the network.
        MobileFuseHelper.setInitState("wait-key", SdkInitState.INITIALIZING)
        // This callback is queued, and nothing answers it yet.
        MobileFuseHelper.initSdk(context, "wait-key") { results += it }
        assertEquals(emptyList<Boolean>(), results)
        // The next init of the key answers the waiting request too, once.
        MobileFuseHelper.setInitState("wait-key", SdkInitState.FAILED)
        // Once marked FAILED, the key is initialized again and succeeds. Both the queued callback
        // and this one get true, giving exactly two entries.
        MobileFuseHelper.initSdk(context, "wait-key") { results += it }
        assertEquals(listOf(true, true), results)
    }

    @Test
    fun versionsAreParsed() {
        val adapter = MobileFuseAdapter()
        // The adapter's version is a fixed value and differs from the network's 1.9.2-stub.
        assertEquals("1.7.200", adapter.getVersionInfo().toString())
        // MobileFuse is a shared object, so the version is saved here and restored in finally for
        // the other tests.
        val sdkVersion = MobileFuse.version
        try {
            MobileFuse.version = "2.3.4-beta"
            // A tag after the third number does not stop the parse.
            assertEquals("2.3.4", adapter.getSDKVersionInfo().toString())
            MobileFuse.version = "2.3"
            // Fewer than three parts fall back to 0.0.0.
            assertEquals("0.0.0", adapter.getSDKVersionInfo().toString())
            MobileFuse.version = "2.x.4"
            // A part that is not a number also falls back to 0.0.0.
            assertEquals("0.0.0", adapter.getSDKVersionInfo().toString())
        } finally {
            MobileFuse.version = sdkVersion
        }
    }

    /** Loads a full-screen ad, then shows it twice. */
    private fun loadAndShowTwice(load: MobileFuseAdapter.() -> Unit) {
        val adapter = MobileFuseAdapter()
        // Runs the given load on this adapter, which also serves as the loaded ad that showAd is
        // then called on.
        adapter.load()
        // Runs the posted load result, so loaded is recorded before any show.
        idle()
        // Each show is followed by idle() so its posted callbacks land before the next show.
        // MobileFuseFullscreenAd.showAd clears isLoaded, and the second show is expected to end in
        // a show failure with code 4.
        repeat(2) { adapter.showAd(context); idle() }
    }

    @Test
    fun rewardedAdLoadsAndShows() {
        loadAndShowTwice {
            loadRewardedAd(MediationRewardedAdConfiguration(context, adParameters("ad-placement")), HostLoadCallback(host, events::add))
        }
        // Trace of one show: onAdRendered posts opened and video start (from
        // RewardedAdListener.onOpened), then impression. The reward event posts reward and video
        // complete, and onAdClosed posts closed. The second show adds only the failure line.
        assertEquals(
            listOf(
                "loaded", "opened", "video start", "impression", "reward", "video complete", "closed",
                "show failed: code 4: Can't show MobileFuse Ad due runtime error"
            ),
            events
        )
    }

    @Test
    fun interstitialAdLoadsAndShows() {
        loadAndShowTwice {
            loadInterstitialAd(
                MediationInterstitialAdConfiguration(context, adParameters("ad-placement")),
                HostLoadCallback(host, events::add)
            )
        }
        // This is the rewarded sequence without the video and reward lines, which only the
        // rewarded listener sends.
        assertEquals(
            listOf("loaded", "opened", "impression", "closed", "show failed: code 4: Can't show MobileFuse Ad due runtime error"),
            events
        )
    }

    @Test
    fun bannerLoadsAndReportsImpressionAndClick() {
        val adapter = MobileFuseAdapter()
        // The network banner renders inside loadAd, so a filled load is followed straight away by
        // impression. There is no opened line, because banners keep AdListener's empty onOpened.
        adapter.loadBannerAd(
            MediationBannerAdConfiguration(context, adParameters("ad-placement"), AdSize(320, 50)),
            HostLoadCallback(host, events::add)
        )
        idle()
        // The adapter is the MediationBannerAd, and its view is expected to be the network's
        // banner itself.
        val banner = adapter.getView() as MobileFuseBannerAd
        // The banner's click handler reports a click only after a filled load.
        banner.performClick()
        idle()
        assertEquals(listOf("loaded", "impression", "click"), events)
        // 320x50 maps to the matching network size, and initiallyMuted=true from adParameters
        // leaves the banner muted.
        assertEquals(MobileFuseBannerAd.AdSize.BANNER_320x50, banner.adSize)
        assertTrue(banner.isMuted)
    }

    @Test
    fun hostSizesMapToNetworkSizes() {
        // The last three host sizes have no exact network match, and each is expected to map to
        // the network size listed beside it.
        val expected = mapOf(
            AdSize(320, 50) to MobileFuseBannerAd.AdSize.BANNER_320x50,
            AdSize(300, 50) to MobileFuseBannerAd.AdSize.BANNER_300x50,
            AdSize(300, 250) to MobileFuseBannerAd.AdSize.BANNER_300x250,
            AdSize(728, 90) to MobileFuseBannerAd.AdSize.BANNER_728x90,
            AdSize(336, 280) to MobileFuseBannerAd.AdSize.BANNER_300x250,
            AdSize(600, 90) to MobileFuseBannerAd.AdSize.BANNER_728x90,
            AdSize(468, 60) to MobileFuseBannerAd.AdSize.BANNER_320x50
        )
        // The message names the host size, so a failed assertion shows which entry broke.
        expected.forEach { (size, networkSize) ->
            assertEquals("${size.width}x${size.height}", networkSize, size.mobileFuseAdSize)
        }
    }

    @Test
    fun nativeAdCarriesTheNetworkAssets() {
        // NativeAdListener copies title, description, cta and sponsored into the mapper, and
        // HostLoadCallback prints the mapper's texts in its loaded line.
        MobileFuseAdapter().loadNativeAd(
            MediationNativeAdConfiguration(context, adParameters("ad-placement")),
            HostLoadCallback(host, events::add)
        )
        idle()
        assertEquals(listOf("loaded: headline=T, body=D, callToAction=C, advertiser=S"), events)
    }

    @Test
    fun placementWithoutAdFailsEveryFormatWithNoFill() {
        // empty-placement is not in MobileFuse.ads, so every loadAd reports onAdNotFilled.
        val parameters = adParameters("empty-placement")
        // One adapter serves all four loads, each with its own load callback.
        val adapter = MobileFuseAdapter()
        adapter.loadRewardedAd(MediationRewardedAdConfiguration(context, parameters), HostLoadCallback(host, events::add))
        adapter.loadInterstitialAd(
            MediationInterstitialAdConfiguration(context, parameters),
            HostLoadCallback(host, events::add)
        )
        adapter.loadBannerAd(
            MediationBannerAdConfiguration(context, parameters, AdSize(320, 50)),
            HostLoadCallback(host, events::add)
        )
        adapter.loadNativeAd(MediationNativeAdConfiguration(context, parameters), HostLoadCallback(host, events::add))
        idle()
        // Every format is expected to give the same no-fill failure with code 1.
        assertEquals(List(4) { "load failed: code 1: Can't load MobileFuse Ad due no fill" }, events)
    }

    @Test
    fun missingPlacementIdFailsBeforeTheSdkIsAsked() {
        // The key is unknown to the network: had the SDK been asked, the load would fail with code 0.
        val parameters = bundleOf(mapOf("appKey" to "never-initialized-key"))
        MobileFuseAdapter().loadRewardedAd(
            MediationRewardedAdConfiguration(context, parameters),
            HostLoadCallback(host, events::add)
        )
        // No idle() runs before this assertion, so the failure is expected without any posted
        // callback being run.
        assertEquals(listOf("load failed: code 8: Missing App ID"), events)
    }

    @Test
    fun expiryAndErrorsGiveTheirCodes() {
        val adapter = MobileFuseAdapter()
        // A context without a base makes the banner view throw while it is created.
        adapter.loadBannerAd(
            MediationBannerAdConfiguration(ContextWrapper(null), adParameters("ad-placement"), AdSize(320, 50)),
            HostLoadCallback(host, events::add)
        )
        // The ad expires before any load, so loaded is false and the load fails with code 2.
        RewardedAdListener(adapter, HostLoadCallback(host, events::add)).onAdExpired()
        // An error before load goes to the load callback with code 3 and the network's own
        // message.
        RewardedAdListener(adapter, HostLoadCallback(host, events::add)).onAdError("load broke")
        // These three calls post in order on one handler. loaded becomes true inside the first
        // posted block, so the expiry that runs next is ignored, and the error then becomes a show
        // failure with code 3. On load, the listener also writes its host callback into this
        // adapter's rewardedAdCallback.
        RewardedAdListener(adapter, HostLoadCallback(host, events::add)).apply {
            onAdLoaded()
            onAdExpired()
            onAdError("show broke")
        }
        idle()
        // The banner's failed creation comes first, with code 3 and the adapter's own
        // internal-error message.
        assertEquals(
            listOf(
                "load failed: code 3: Can't load MobileFuse Ad internal error",
                "load failed: code 2: MobileFuse Ad expired",
                "load failed: code 3: load broke",
                "loaded",
                "show failed: code 3: show broke"
            ),
            events
        )
    }
}
