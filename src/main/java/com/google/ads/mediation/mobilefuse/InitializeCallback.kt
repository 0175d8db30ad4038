/*
 * Turns the SDK's boolean init result into the host's success or failure call. Every failure
 * carries the same fixed message, whatever caused it.
 */
package com.google.ads.mediation.mobilefuse

import com.google.android.gms.ads.mediation.InitializationCompleteCallback

/**
 * Reports the result of the adapter's SDK initialization to the host.
 */
internal class InitializeCallback(
    private val initializationCompleteCallback: InitializationCompleteCallback
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            initializationCompleteCallback.onInitializationSucceeded()
        } else {
            initializationCompleteCallback.onInitializationFailed("MobileFuse SDK initialization error")
        }
    }
}
