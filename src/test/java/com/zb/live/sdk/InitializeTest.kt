package com.zb.live.sdk

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun initializeCallsBackReadyAndRejectsBlankIds() {
        var result: Pair<Boolean, Throwable?>? = null
        LiveSDK.initialize(app, LiveConfig("app-1", "host-1", "https://api.example.test")) { ok, error -> result = ok to error }
        assertEquals(true to null, result)
        assertTrue(LiveSDK.isInitialized)
        for (config in listOf(LiveConfig(" ", "host-1", "https://a.test"), LiveConfig("app-1", "", "https://a.test"))) {
            val thrown = runCatching { LiveSDK.initialize(app, config) }.exceptionOrNull()
            assertTrue(thrown is IllegalArgumentException)
        }
    }
}
