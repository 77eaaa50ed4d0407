/*
 * Test helpers acting as the host app. They provide the Robolectric application and connectivity
 * service and capabilities that mark a network validated. They also provide a wallet callback that
 * records one result behind a latch, so tests can wait with a timeout.
 */
package com.zb.live.sdk

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the tests do as a host app: an online device, and wallet calls waited for. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val connectivity: ConnectivityManager get() = app.getSystemService(ConnectivityManager::class.java)!!

    fun validated(): NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** Gives the device a default network with INTERNET and VALIDATED. */
    fun online() = shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated())

    /** A getWalletBalance call in flight: await gives its result, or null while it still waits. */
    class WalletCall : WalletBalanceCallback {
        private val done = CountDownLatch(1)
        // Written before countDown, so await, which reads it only after the latch opens, sees the
        // write.
        private var result: Result<WalletBalance>? = null

        override fun onSuccess(balance: WalletBalance) { result = Result.success(balance); done.countDown() }
        override fun onError(error: Throwable) { result = Result.failure(error); done.countDown() }

        // Null means the call is still waiting; a later second callback would replace result but
        // cannot close the latch again.
        fun await(millis: Long = 5000): Result<WalletBalance>? =
            if (done.await(millis, TimeUnit.MILLISECONDS)) result else null
    }

    /**
     * The call starts at once; callers await it later.
     */
    fun walletCall() = WalletCall().also { LiveSDK.getWalletBalance(it) }

    fun walletBalance(millis: Long = 5000) = walletCall().await(millis)
}
