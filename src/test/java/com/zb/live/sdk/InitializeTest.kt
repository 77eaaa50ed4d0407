/*
 * Tests initialize. It checks the ready callback and blank-id rejection. It checks that an equal
 * config keeps the runtime while a different one starts a new generation and resets chat state. A
 * saved recovered account must be restored only when every part is valid and matches the host. The
 * network monitor must hold requests while offline, but only for its own generation. A
 * BackendStandIn per test serves packages and wallet balances.
 */
package com.zb.live.sdk

import android.content.Context
import app.live.runtime.NetworkMonitorCallback
import app.live.runtime.SdkRuntime
import backend.BackendStandIn
import com.zb.live.sdk.TestHost.app
import com.zb.live.sdk.TestHost.connectivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.stop()

    private fun config(hostUid: String = "host-1") = LiveConfig("app-1", hostUid, backend.baseUrl, debuggable = true)

    /**
     * single() also fails if an earlier generation's monitor is still registered.
     */
    private fun monitor() = shadowOf(connectivity).networkCallbacks.filterIsInstance<NetworkMonitorCallback>().single()

    @Test
    fun initializeCallsBackReadyAndRejectsBlankIds() {
        var result: Pair<Boolean, Throwable?>? = null
        // The callback has run by the time initialize returns, since result is checked right
        // after.
        LiveSDK.initialize(app, LiveConfig("app-1", "host-1", "https://api.example.test")) { ok, error -> result = ok to error }
        assertEquals(true to null, result)
        assertTrue(LiveSDK.isInitialized)
        // A blank app id and an empty host uid are each rejected with IllegalArgumentException.
        for (config in listOf(LiveConfig(" ", "host-1", "https://a.test"), LiveConfig("app-1", "", "https://a.test"))) {
            val thrown = runCatching { LiveSDK.initialize(app, config) }.exceptionOrNull()
            assertTrue(thrown is IllegalArgumentException)
        }
    }

    @Test
    fun equalConfigKeepsTheRuntimeAndAnotherStartsANewGeneration() {
        backend.publishPackage("""{"version":3,"files":["a.js"]}""")
        LiveSDK.initialize(app, config(), LiveTheme.LIGHT)
        val generation = SdkRuntime.generationCounter.get()
        val client = SdkRuntime.httpClient()
        val callback = monitor()
        val im = SdkRuntime.sessions.imManager
        // Dirties the chat manager so the new generation can be seen to clear its state while
        // keeping the same instance.
        im.listeners.add("listener")
        im.pendingMessages.add("message")
        im.conversationId = "conversation"
        var result: Pair<Boolean, Throwable?>? = null
        // Only the theme differs, so the generation and HTTP client stay the same and the theme is
        // updated.
        LiveSDK.initialize(app, config(), LiveTheme.DARK) { ok, error -> result = ok to error }
        assertEquals(true to null, result)
        assertEquals(generation, SdkRuntime.generationCounter.get())
        assertSame(client, SdkRuntime.httpClient())
        assertEquals(LiveTheme.DARK, SdkRuntime.theme)

        // A different host uid bumps the generation, closes the old client and event stream, and
        // unregisters the old monitor.
        LiveSDK.initialize(app, config("host-2"))
        assertEquals(generation + 1, SdkRuntime.generationCounter.get())
        assertTrue(client.closed && client.eventStream.closed)
        assertFalse(callback in shadowOf(connectivity).networkCallbacks)
        assertSame(im, SdkRuntime.sessions.imManager)
        assertEquals(generation + 1, SdkRuntime.sessions.sessionId)
        assertTrue(im.listeners.isEmpty() && im.pendingMessages.isEmpty() && im.conversationId == null)
        // The package refresh of the new generation fetches the published package and keeps it.
        val deadline = System.currentTimeMillis() + 5000
        // The package fetch of the new generation runs in the background, so poll for up to five
        // seconds.
        while (SdkRuntime.packages.current.get() == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(3, SdkRuntime.packages.current.get()!!.getInt("version"))
    }

    @Test
    fun recoveredAccountIsRestoredAllOrNothingForTheSameHost() {
        var run = 0
        // Writes a full recovered-account record plus overrides, then initializes with a new base
        // URL so each call is an unequal config. It returns the restored access token, which is
        // empty when nothing is restored.
        fun restore(hostUid: String, vararg overrides: Pair<String, String>): String {
            val saved = mapOf(
                "auth.recovered_app_id" to "app-1", "auth.recovered_host_uid" to "host-1",
                "auth.access_token" to "access", "auth.refresh_token" to "refresh", "agora.app_id" to "agora",
                "agora.chat_app_key" to "key", "agora.chat_user_id" to "chat-user", "agora.chat_token" to "chat-token",
                "auth.recovered_user_id" to "u1", "auth.recovered_user_json" to """{"name":"Ann"}""",
            ) + overrides
            val editor = app.getSharedPreferences("live_sdk", Context.MODE_PRIVATE).edit().clear()
            saved.forEach { (key, value) -> editor.putString(key, value) }
            editor.putBoolean("auth.recovered_account", true).putLong("auth.expires_at_ms", 99L).commit()
            LiveSDK.initialize(app, LiveConfig("app-1", hostUid, "https://api-${run++}.test"))
            return SdkRuntime.authStore().accessToken
        }
        assertEquals("access", restore("host-1"))
        val store = SdkRuntime.authStore()
        assertTrue(store.recovered && store.expiresAtMs == 99L && store.chatToken == "chat-token")
        assertEquals("chat-user", SdkRuntime.sessions.imManager.userId)
        // A blank chat token, user JSON without fields, unparseable JSON or a different host each
        // void the whole restore.
        assertEquals("", restore("host-1", "agora.chat_token" to " "))
        assertEquals("", restore("host-1", "auth.recovered_user_json" to "{}"))
        assertEquals("", restore("host-1", "auth.recovered_user_json" to "not json"))
        assertEquals("", restore("host-2"))
    }

    @Test
    fun networkMonitorGatesRequestsForItsGenerationOnly() {
        TestHost.online()
        backend.setBalance("host-1", 5, 1)
        LiveSDK.initialize(app, config())
        val callback = monitor()
        val network = connectivity.activeNetwork!!
        callback.onLost(network)
        val waiting = TestHost.walletCall()
        // After onLost the wallet call is held, so it is still waiting after 300 ms.
        assertNull(waiting.await(300))
        callback.onAvailable(network)
        callback.onAvailable(network)
        // Two onAvailable calls log only once. Requests resume only when the capabilities show the
        // network validated.
        assertEquals(1, ShadowLog.getLogsForTag("SdkRuntime").count { it.msg == "network available" })
        callback.onCapabilitiesChanged(network, TestHost.validated())
        assertEquals(WalletBalance(5, 1), waiting.await()!!.getOrThrow())

        LiveSDK.initialize(app, config("host-2"))
        // The old generation's monitor no longer gates requests, so the wallet call completes.
        callback.onLost(network)
        assertNotNull(TestHost.walletBalance())
    }
}
