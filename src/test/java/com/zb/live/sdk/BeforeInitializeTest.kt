/*
 * Before initialize, handleBack just answers false, while open, createFragment and the wallet call
 * each throw IllegalStateException. runCatching keeps one throw from stopping the loop.
 */
package com.zb.live.sdk

import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeforeInitializeTest {
    @Test
    fun entriesRefuseOrDeclineBeforeInitialize() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        assertFalse(LiveSDK.handleBack())
        for (call in listOf({ LiveSDK.open(host) }, { LiveSDK.createFragment() }, { TestHost.walletBalance() })) {
            assertTrue(runCatching { call() }.exceptionOrNull() is IllegalStateException)
        }
    }
}
