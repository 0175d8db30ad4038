/*
 * Starts the MobileFuse SDK once per app key and passes the result to every caller that asked
 * while that start was running. Per-key state and pending callbacks live in two maps in the
 * companion object, shared by all callers in the process. initSdk queues the caller's callback and
 * calls MobileFuse.init only from the IDLE or FAILED state. The SDK listener then updates the
 * state and drains the queue. initSdkWithMultipleAppKeys chains initSdk over a set of keys one at
 * a time.
 */
package com.google.ads.mediation.mobilefuse

import android.content.Context
import com.mobilefuse.sdk.MobileFuse
import com.mobilefuse.sdk.SdkInitListener

internal class MobileFuseHelper {
    companion object {
        const val PARAM_NAME_APP_KEY = "appKey"
        const val PARAM_NAME_PLACEMENT_ID = "placementId"
        const val PARAM_NAME_INITIALLY_MUTED = "initiallyMuted"

        private val sdkStates = mutableMapOf<String, SdkInitState>()
        private val awaitingInitListeners = mutableMapOf<String, MutableList<(Boolean) -> Unit>>()

        @JvmStatic
        fun initSdk(context: Context, appKey: String, completeAction: (Boolean) -> Unit) {
            // A key never seen before counts as IDLE.
            var initState = getInitState(appKey) ?: SdkInitState.IDLE
            if (initState == SdkInitState.INITIALIZED) {
                completeAction.invoke(true)
                return
            }

            // The callback is queued before init starts, so a listener that fires right away still
            // finds it. While INITIALIZING, the callback just waits here for the running init.
            if (awaitingInitListeners[appKey] == null) awaitingInitListeners[appKey] = mutableListOf()
            awaitingInitListeners[appKey]?.add(completeAction)

            when (initState) {
                SdkInitState.IDLE, SdkInitState.FAILED -> {
                    // The state is set before init is called, so a result reported during that
                    // call is not overwritten back to INITIALIZING.
                    initState = setInitState(appKey, SdkInitState.INITIALIZING)
                    MobileFuse.init(context, appKey, object : SdkInitListener {
                        override fun onInitSuccess() {
                            setInitState(appKey, SdkInitState.INITIALIZED)
                            // remove() empties the queue, so each callback runs once. A FAILED key
                            // is retried by the next initSdk call.
                            awaitingInitListeners.remove(appKey)?.forEach { it.invoke(true) }
                        }

                        override fun onInitError() {
                            setInitState(appKey, SdkInitState.FAILED)
                            awaitingInitListeners.remove(appKey)?.forEach { it.invoke(false) }
                        }
                    })
                }
                SdkInitState.INITIALIZING -> {
                }
                SdkInitState.INITIALIZED -> {
                } //not possible case
            }
        }

        /**
         * completeAction returns "true" if at least 1 of AppID was initialized successfully
         */
        fun initSdkWithMultipleAppKeys(
            context: Context,
            appKeys: Set<String>,
            completeAction: (Boolean) -> Unit
        ) {
            if (appKeys.isEmpty()) {
                completeAction.invoke(false)
                return
            }

            //All not initialized yet AppId list
            val appKeysIterator = appKeys.iterator()
            var initializedAppKeys = 0
            //If at least 1 appId was init - reports success
            var receivedAtLeastOneInitSuccess = false
            //first not initialized AppID
            var nextAppKeyToInit = appKeysIterator.next()

            // Initializes the app keys one after another and reports once all of them are done
            fun appKeyCompleteAction(success: Boolean) {
                initializedAppKeys++
                if (success) receivedAtLeastOneInitSuccess = true
                // Example with keys {a, b}, where a fails and b succeeds: after a the count is 1
                // and b is started; after b the count is 2 and completeAction gets true.
                if (initializedAppKeys >= appKeys.size || !appKeysIterator.hasNext()) {
                    completeAction.invoke(receivedAtLeastOneInitSuccess)
                    return
                }
                nextAppKeyToInit = appKeysIterator.next()
                initSdk(context, nextAppKeyToInit, ::appKeyCompleteAction)
            }

            initSdk(
                context,
                nextAppKeyToInit,
                ::appKeyCompleteAction
            )
        }

        private fun getInitState(appKey: String): SdkInitState? = sdkStates[appKey]
        /**
         * Returns the stored state so the caller can assign it in one step.
         */
        internal fun setInitState(
            appKey: String,
            state: SdkInitState
        ): SdkInitState { sdkStates[appKey] = state; return state }
    }
}
