package com.google.ads.mediation.mobilefuse

/**
 * The init state of one app key in MobileFuseHelper.
 */
internal enum class SdkInitState {
    IDLE,
    INITIALIZING,
    INITIALIZED,
    FAILED
}
