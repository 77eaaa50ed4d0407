/*
 * Checks how the seed manager picks an API host. A seeded host that answers is stored in
 * preferences as a local seed. An unreachable seeded host falls back to stored local seeds, and
 * with none stored, to the config's base URL. A cache write from an older resolution generation is
 * dropped. BackendStandIn serves real HTTP on localhost, and an unreachable address comes from a
 * port that was free and has been closed again.
 */
package app.seed

import android.content.Context
import app.live.runtime.SdkRuntime
import backend.BackendStandIn
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveSDK
import com.zb.live.sdk.TestHost
import com.zb.live.sdk.WalletBalance
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SeedResolutionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Binding port 0 gets a free port, and use closes the socket at once, so nothing listens
     * there.
     */
    private val unreachable = "127.0.0.1:" + ServerSocket(0).use { it.localPort }
    private val standIn = BackendStandIn(listOf(unreachable)).start()
    private val prefs = app.getSharedPreferences("live_sdk", Context.MODE_PRIVATE)

    @After fun stop() = standIn.stop()

    private fun manager(apiBaseUrl: String): SeedManager {
        SdkRuntime.config = LiveConfig("app-1", "host-1", apiBaseUrl, debuggable = true)
        // Sets the config directly instead of initializing, so only the seed manager runs; load
        // reads the stored seeds.
        return SeedManager(app).apply { load() }
    }

    @Test
    fun requestsGoToTheSeededHostAndAnsweringHostsBecomeLocalSeeds() {
        TestHost.online()
        standIn.setBalance("host-1", 42, 7)
        val port = standIn.host.substringAfter(':')
        LiveSDK.initialize(app, LiveConfig("app-1", "host-1", "http://$unreachable", "localhost:$port", debuggable = true))
        assertEquals(WalletBalance(42, 7), TestHost.walletBalance(20_000)!!.getOrThrow())
        val until = System.currentTimeMillis() + 10_000
        // The local seed is stored after the reply and off the test thread, so poll for up to ten
        // seconds.
        while (prefs.getString("seed.local_hosts", null) == null && System.currentTimeMillis() < until) Thread.sleep(50)
        assertEquals(standIn.host, prefs.getString("seed.local_hosts", null))
    }

    @Test
    fun unreachableSeedHostFallsToTheLocalSeedsAsABatch() {
        prefs.edit().putString("seed.local_hosts", "$unreachable,${standIn.host}").commit()
        val result = runBlocking { manager("http://$unreachable").resolve(unreachable) }
        assertEquals(standIn.host, result?.host)
    }

    @Test
    fun withNoLocalSeedsItFallsToTheBuiltInEntryPoint() {
        val result = runBlocking { manager(standIn.baseUrl).resolve(unreachable) }
        assertEquals(standIn.host, result?.host)
    }

    @Test
    fun aStaleGenerationIsNotCommitted() {
        val manager = manager(standIn.baseUrl)
        val result = SeedResult(standIn.host, 300, listOf(standIn.host))
        fun commit(generation: Long) = runBlocking {
            updateSeedCache(2000, generation, result, manager, result.host, ArrayList(result.hosts), LinkedHashMap(), emptyList(), emptyList())
        }
        manager.markGeneration(2)
        // Generation 1 is older than 2, so its commit writes nothing. The same commit with 2
        // stores the host.
        manager.markGeneration(1) // an older resolution marking late leaves 2 current
        commit(1)
        assertNull(prefs.getString("seed.local_hosts", null))
        commit(2)
        assertEquals(standIn.host, prefs.getString("seed.local_hosts", null))
    }
}
