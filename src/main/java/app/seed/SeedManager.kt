/*
 * Keeps the stored auth fields and manages seed hosts. load reads the saved local seeds from
 * private prefs. resolve numbers each call with a fresh generation, runs a resolver over a
 * snapshot of the local seeds and, on a result, starts the cache update. commitResults persists
 * the hosts marked as answering. SeedRefreshJob probes through this object's prober, clock and
 * lock.
 */
package app.seed

import android.content.Context
import android.content.SharedPreferences
import app.live.runtime.SdkRuntime
import app.timing.TimeBudget
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

data class SeedEntry(val host: String)

/** A seed document: [host] answered it, listing [hosts] for [ttl] seconds. */
data class SeedResult(val host: String, val ttl: Long, val hosts: List<String>)

/** The auth store (fields LiveSDK copies from prefs) and the seed-domain manager. */
class SeedManager(private val context: Context) {
    /**
     * Stay empty or zero until set from outside; load does not read them.
     */
    @JvmField var accessToken = ""
    @JvmField var refreshToken = ""
    @JvmField var expiresAtMs = 0L
    @JvmField var agoraAppId = ""
    @JvmField var chatAppKey = ""
    @JvmField var chatUserId = ""
    @JvmField var chatToken = ""
    @JvmField var chatTokenExpireAt = 0
    @JvmField var loginNickname = ""
    @JvmField var recoveredUserId = ""
    @JvmField var recoveredUserJson = ""
    @JvmField var recovered = false

    /**
     * Set by load; commitResults, or anything else touching prefs before that, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences

    /** The hosts that answered the last refresh; probed as a batch when the seed host fails. */
    var localSeeds: List<SeedEntry> = emptyList()

    val lock = Any()
    /**
     * Only moves forward through markGeneration; separate from generations, which resolve
     * increments once per call.
     */
    var currentGeneration = 0L
    private val generations = AtomicLong()

    /** ms: refresh of the listed hosts, batch query of the local seeds, one probe. */
    val refreshDelay = 3000L
    val queryTimeout = 3000L
    val probeTimeout = 2000L
    val prober = SeedProber(SdkRuntime.config)

    fun clock(): Long = System.currentTimeMillis()

    /** [g] becomes current unless a newer resolution already marked its own. */
    fun markGeneration(g: Long) {
        // Example: with 5 current, markGeneration(3) leaves 5 and markGeneration(7) makes it 7.
        currentGeneration = maxOf(currentGeneration, g)
    }

    /** Opens the prefs and reads the saved local seeds (auth fields are copied by LiveSDK). */
    fun load() {
        prefs = context.getSharedPreferences("live_sdk", Context.MODE_PRIVATE)
        // Example: "a.com,,b.com" yields entries a.com and b.com; with nothing saved the ""
        // default yields an empty list.
        localSeeds = prefs.getString(LOCAL_HOSTS, "")!!.split(',').filter { it.isNotBlank() }.map(::SeedEntry)
    }

    /** Saves the hosts with seen[host] == true as the local seeds. */
    fun commitResults(hostList: List<SeedEntry>, sourceList: List<SeedEntry>, seen: Map<String, Boolean>, sourceName: String) {
        // Keeps the map's key order and drops hosts mapped to false; if none answered, the local
        // seeds become empty and an empty string is saved. apply writes to disk in the background.
        localSeeds = seen.filterValues { it }.keys.map(::SeedEntry)
        prefs.edit().putString(LOCAL_HOSTS, localSeeds.joinToString(",") { it.host }).apply()
        log.SdkLog.info("SeedDomainManager", "local seeds from $sourceName: ${localSeeds.map { it.host }}")
    }

    /**
     * Resolves through [host] (then the local seeds, then the built-in entry point) within 8 s,
     * then probes the hosts the result lists and saves those answering as the local seeds.
     */
    suspend fun resolve(host: String): SeedResult? {
        val generation = generations.incrementAndGet()
        // Taken once, so the resolver and the cache update see the same list even if commitResults
        // replaces localSeeds meanwhile.
        val seeds = localSeeds
        val result = SeedResolver(
            host, TimeBudget(8000), this, seeds, ConcurrentHashMap(), ConcurrentHashMap(), probeTimeout, generation,
        ).run() ?: return null
        updateSeedCache(
            probeTimeout, generation, result, this, result.host, ArrayList(result.hosts), LinkedHashMap(),
            result.hosts.map(::SeedEntry), seeds,
        )
        return result
    }

    private companion object {
        const val LOCAL_HOSTS = "seed.local_hosts"
    }
}
