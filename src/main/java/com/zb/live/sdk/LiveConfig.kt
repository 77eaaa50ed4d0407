/*
 * Declares the host's configuration and the SDK's callback types. As a data class, LiveConfig
 * compares all six properties, so two configs that differ only in debuggable count as different
 * runtimes.
 */
package com.zb.live.sdk

/** Host-owned runtime configuration; two configs are the same runtime when they are equal. */
data class LiveConfig(
    val appId: String,
    val hostUid: String,
    val apiBaseUrl: String,
    val seedDomain: String? = null,
    val debuggable: Boolean = false,
    val feedPagerEngineReuse: Boolean = false,
)

enum class LiveTheme { LIGHT, DARK }

interface WalletBalanceCallback {
    fun onSuccess(balance: WalletBalance)

    fun onError(error: Throwable)
}

interface LiveContainerCallback {
    fun onContainerClosed()
}
