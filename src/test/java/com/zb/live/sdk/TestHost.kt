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

    /** Asks getWalletBalance and waits up to [millis] ms: the result, or null while it still waits. */
    fun walletBalance(millis: Long = 5000): Result<WalletBalance>? {
        val done = CountDownLatch(1)
        var result: Result<WalletBalance>? = null
        LiveSDK.getWalletBalance(object : WalletBalanceCallback {
            override fun onSuccess(balance: WalletBalance) { result = Result.success(balance); done.countDown() }
            override fun onError(error: Throwable) { result = Result.failure(error); done.countDown() }
        })
        done.await(millis, TimeUnit.MILLISECONDS)
        return result
    }
}
