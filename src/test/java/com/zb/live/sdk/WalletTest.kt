package com.zb.live.sdk

import backend.BackendStandIn
import com.zb.live.sdk.TestHost.app
import com.zb.live.sdk.TestHost.connectivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val backend = BackendStandIn().start()

    @Before
    fun online() = TestHost.online()

    @After
    fun stop() = backend.stop()

    /**
     * Unwraps the failure message; the chain of !! throws NullPointerException if the call
     * returned null, succeeded, or failed with a message-less exception.
     */
    private fun error() = TestHost.walletBalance()!!.exceptionOrNull()!!.message!!

    @Test
    fun balanceComesFromTheBackendOrTheErrorStatusFails() {
        backend.setBalance("host-1", 120, 7)
        LiveSDK.initialize(app, LiveConfig("app-1", "host-1", backend.baseUrl, debuggable = true))
        assertEquals(WalletBalance(120, 7), TestHost.walletBalance()!!.getOrThrow())
        LiveSDK.initialize(app, LiveConfig("app-1", "host-2", backend.baseUrl, debuggable = true))
        assertEquals(WalletBalance(0, 0), TestHost.walletBalance()!!.getOrThrow())
        // The unknown path makes the server answer 404.
        LiveSDK.initialize(app, LiveConfig("app-1", "host-1", backend.baseUrl + "/missing", debuggable = true))
        assertTrue(error().contains("HTTP 404"))
    }

    @Test
    fun plainHttpIsRefusedUnlessDebuggable() {
        LiveSDK.initialize(app, LiveConfig("app-1", "host-1", backend.baseUrl))
        assertTrue(error().startsWith("TLS required"))
    }

    @Test
    fun requestFailsWhileTheNetworkCheckSaysUnavailable() {
        LiveSDK.initialize(app, LiveConfig("app-1", "host-1", backend.baseUrl, debuggable = true))
        // Clearing the active network overrides the online state set before the test.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("network unavailable", error())
    }
}
