package com.zb.live.sdk

/**
 * Wallet balance exposed through the public SDK.
 */
data class WalletBalance(
    val diamond: Long,
    val diamondDebt: Long,
) {
    /**
     * An empty companion object lets callers add extension functions on WalletBalance.Companion.
     */
    companion object
}
