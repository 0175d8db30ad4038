/*
 * Collects the MobileFuse adapter's shared extension helpers: reading server parameters, starting
 * the SDK before an ad load, choosing a banner size, reporting load failures and building version
 * info. Parameter lookups go from a configuration's server-parameter Bundle to the private Bundle
 * lookup. Each lookup logs any exception and yields null rather than throwing.
 * initializeSdkForAdLoad reads the app key and placement id, hands control to
 * MobileFuseHelper.initSdk, and calls the caller's block only once that reports success.
 */
package com.google.ads.mediation.mobilefuse

import android.os.Bundle
import com.google.ads.mediation.mobilefuse.MobileFuseAdapter.Companion.DOMAIN
import com.google.ads.mediation.mobilefuse.MobileFuseAdapter.Companion.ERROR_CODE_AD_RUNTIME_ERROR
import com.google.ads.mediation.mobilefuse.MobileFuseAdapter.Companion.ERROR_CODE_NOT_AVAILABLE
import com.google.ads.mediation.mobilefuse.MobileFuseAdapter.Companion.ERROR_CODE_SDK_INIT
import com.google.ads.mediation.mobilefuse.MobileFuseHelper.Companion.PARAM_NAME_APP_KEY
import com.google.ads.mediation.mobilefuse.MobileFuseHelper.Companion.PARAM_NAME_INITIALLY_MUTED
import com.google.ads.mediation.mobilefuse.MobileFuseHelper.Companion.PARAM_NAME_PLACEMENT_ID
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.VersionInfo
import com.mobilefuse.sdk.MobileFuse
import com.mobilefuse.sdk.MobileFuseBannerAd
import com.mobilefuse.sdk.StabilityHelper
import org.json.JSONObject

//AdErrors
internal fun AdMobError(code: Int, message: String) = AdError(code, message, DOMAIN)

//region Getting params
internal fun MediationAdConfiguration.getBooleanParamOrNull(paramName:String) = getParamOrNull(paramName)?.toBoolean()
/**
 * A null server-parameter Bundle and any thrown exception both end in null; the exception is
 * logged against this configuration.
 */
internal fun MediationAdConfiguration.getParamOrNull(paramName:String):String?
{
    return try {
        val serverParameters = serverParameters ?: return null
        return serverParameters.getParamOrNull(paramName)
    } catch (e:Throwable) {
        StabilityHelper.logException(this, e)
        null
    }
}

internal fun MediationConfiguration.getParamOrNull(paramName:String):String?
{
    return try {
        val serverParameters = serverParameters ?: return null
        return serverParameters.getParamOrNull(paramName)
    } catch (e:Throwable) {
        StabilityHelper.logException(this, e)
        null
    }
}

// Looks up the key directly, then falls back to the JSON in the "parameter" entry
private fun Bundle.getParamOrNull(paramName:String): String?
{
    return try {
        // A key stored directly wins, and the JSON entry is then not consulted. If that value is
        // not a String, getString gives null.
        if (containsKey(paramName)) {
            return getString(paramName)
        } else {
            val parameterJson = getString("parameter") ?: return null
            // Malformed JSON makes JSONObject throw, and the catch below turns that into null.
            val json = JSONObject(parameterJson)
            if (json.has(paramName)) {
                return json.getString(paramName)
            }
        }
        null
    } catch (e:Throwable) {
        StabilityHelper.logException(this, e)
        null
    }
}

internal val MediationConfiguration.appKeyOrNull get() = getParamOrNull(PARAM_NAME_APP_KEY)
internal val MediationAdConfiguration.appKeyOrNull get() = getParamOrNull(PARAM_NAME_APP_KEY)
internal val MediationAdConfiguration.placementIdOrNull get() = getParamOrNull(PARAM_NAME_PLACEMENT_ID)
/**
 * Kotlin's toBoolean yields true only for "true" in any letter case, so "1" or "yes" give false,
 * while an absent parameter stays null.
 */
internal val MediationAdConfiguration.initiallyMutedOrNull get() = getBooleanParamOrNull(PARAM_NAME_INITIALLY_MUTED)
//endregion

//region InitSdk
internal fun MobileFuseAdapter.initializeSdkForAdLoad(adConfiguration: MediationAdConfiguration, adLoadCallback: MediationAdLoadCallback<*, *>, sdkInitSuccessBlock: (placementId:String)->Unit) {
    val context = adConfiguration.context
    val appKey = adConfiguration.appKeyOrNull
    val placementId = adConfiguration.placementIdOrNull
    // Both values must be non-blank; a missing or blank one fails the load at once without
    // touching the SDK.
    if (appKey.isNullOrBlank() || placementId.isNullOrBlank()) {
        adLoadCallback.onFailure(AdMobError(8, "Missing App ID"))
        return
    }

    // After the check, appKey and placementId are smart-cast to non-null String, so the success
    // block always gets a real placement id. The callback may run right away for an already
    // initialized key, or later from the SDK listener.
    MobileFuseHelper.initSdk(context, appKey){ success->
        if (success){
            sdkInitSuccessBlock(placementId)
        }
        else{
            adLoadCallback.onFailure(AdMobError(ERROR_CODE_SDK_INIT, "MobileFuse SDK initialization error"))
        }
    }
}
//endregion

//region Helper

internal val AdSize.mobileFuseAdSize:MobileFuseBannerAd.AdSize
    get(){
        // Exact sizes match first, and other sizes fall back by aspect ratio. For example, 300x600
        // has a ratio of 0.5, which is below 3, so it gets 300x250. 970x90 has a ratio of about
        // 10.8 and a width over 520, so it gets 728x90. 320x100 has a ratio of 3.2 and a width of
        // 320, so it gets 320x50. A height of 0 gives Infinity or NaN, neither below 3, so only
        // the width decides.
        return when {
            width == 320 && height == 50 ->
                MobileFuseBannerAd.AdSize.BANNER_320x50
            width == 300 && height == 50 ->
                MobileFuseBannerAd.AdSize.BANNER_300x50
            width == 300 && height == 250 ->
                MobileFuseBannerAd.AdSize.BANNER_300x250
            width == 728 && height == 90 ->
                MobileFuseBannerAd.AdSize.BANNER_728x90
            width / height.toFloat() < 3f ->
                MobileFuseBannerAd.AdSize.BANNER_300x250
            width > 520 ->
                MobileFuseBannerAd.AdSize.BANNER_728x90
            else ->
                MobileFuseBannerAd.AdSize.BANNER_320x50
        }
    }

internal fun MediationAdLoadCallback<*, *>.onAdNotFilledFailure() {
    onFailure(AdMobError(ERROR_CODE_NOT_AVAILABLE, "Can't load MobileFuse Ad due no fill"))
}

internal fun MediationAdLoadCallback<*, *>.onAdapterInternalFailure() {
    onFailure(AdMobError(ERROR_CODE_AD_RUNTIME_ERROR, "Can't load MobileFuse Ad internal error"))
}
//endregion

//region Versioning
internal val MobileFuseAdapter.mobileFuseSdkVersionInfo:VersionInfo get(){
    try {
        val versionString = MobileFuse.getSdkVersion() // e.g. "1.0.0-beta"
        val splits = versionString.split("-").first().split(".") // e.g. "1.0.0" -> ["1","0","0"]
        // Only the first three dot parts are read and extra parts are ignored. Fewer than three
        // parts, or a non-numeric part (toInt throws), falls through to 0.0.0.
        if (splits.size >= 3) {
            val major = splits[0].toInt()
            val minor = splits[1].toInt()
            val micro = splits[2].toInt()
            return VersionInfo(major, minor, micro)
        }
    } catch (e:Throwable) {
        StabilityHelper.logException(this, e)
    }

    return VersionInfo(0, 0, 0)
}

internal val MobileFuseAdapter.adapterVersionInfo: VersionInfo get(){
    try {
        val versionString = "1.7.2.0" // e.g. "1.0.0.0-beta"
        val splits = versionString.split("-").first().split(".") // e.g. "1.0.0.0" -> ["1","0","0","0"]
        if (splits.size >= 4) {
            val major = splits[0].toInt()
            val minor = splits[1].toInt()
            val micro = splits[2].toInt() * 100 + splits[3].toInt()
            return VersionInfo(major, minor, micro)
        }
    } catch (e:Throwable) {
        StabilityHelper.logException(this, e)
    }

    return VersionInfo(0, 0, 0)
}
//endregion
