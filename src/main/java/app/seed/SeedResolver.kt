/*
 * Picks a seed result in up to three stages: probe the given host, then query the other seeds
 * together, then probe the built-in entry points. Each stage takes a share of the TimeBudget, and
 * a null result, including a timeout, moves on to the next stage. ttlByHost and resultsByHost
 * gather per-host outcomes, and -1 marks a host with no TTL.
 */
package app.seed

import log.SdkLog
import app.timing.TimeBudget
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap

internal class SeedResolver(
    private val host: String?,
    private val budget: TimeBudget,
    private val manager: SeedManager,
    private val seeds: List<SeedEntry>,
    private val ttlByHost: ConcurrentHashMap<String, Long>,
    private val resultsByHost: ConcurrentHashMap<String, SeedResult>,
    private val timeout: Long,
    private val generation: Long,
) {
    suspend fun run(): SeedResult? {
        if (host != null) {
            // The host probe gets at most 2000 ms or a quarter of the remaining budget, so 6000 ms
            // left gives 1500 ms.
            val nextSeedProbeDelayMs = minOf(
                2000L,
                budget.remainingMillis() / 4,
            )
            val hostProbe = withTimeoutOrNull(nextSeedProbeDelayMs) {
                SeedLookupTask(manager, host, timeout).run()
            }
            currentCoroutineContext().ensureActive()
            synchronized(manager.lock) { manager.markGeneration(generation) }
            // The host's TTL and result are stored only if the host is one of the seeds.
            if (seeds.any { seed -> seed.host == host }) {
                ttlByHost[host] = hostProbe?.ttl ?: -1L
                if (hostProbe != null) resultsByHost[host] = hostProbe
            }
            if (hostProbe != null) return hostProbe
            SdkLog.info("SeedDomainManager", "host seed unavailable; using SDK discovery")
        }

        // When host is null, nothing is filtered out and every seed is queried.
        val querySeeds = seeds.filterNot { seed -> seed.host == host }
        if (querySeeds.isNotEmpty()) {
            // With 3000 ms left, the query gets at most 1500 ms, or less if queryTimeout is
            // smaller.
            val queryBudgetMs = minOf(
                manager.queryTimeout,
                budget.remainingMillis() / 2,
            )
            val queryResult = withTimeoutOrNull(queryBudgetMs) {
                SeedQueryTask(
                    manager,
                    ArrayList(querySeeds),
                    timeout,
                    ttlByHost,
                    resultsByHost,
                ).run()
            }
            if (queryResult != null) return queryResult
        }

        currentCoroutineContext().ensureActive()
        synchronized(manager.lock) { manager.markGeneration(generation) }
        // Seeds with no recorded TTL get -1, and existing entries are kept.
        for (seed in seeds) ttlByHost.putIfAbsent(seed.host, -1L)
        SdkLog.info(
            "SeedDomainManager",
            if (seeds.isEmpty()) {
                "no local seeds; using built-in entry points"
            } else {
                "all local seeds unavailable; using built-in entry points"
            },
        )
        val prober = manager.prober
        val now = manager.clock()
        // The fallback budget is the remaining budget capped by the prober's fallbackCapMs, and it
        // also bounds the fallback timeout.
        val fallbackBudget = budget.limitedBy(prober.fallbackCapMs)
        return withTimeoutOrNull(fallbackBudget.remainingMillis()) {
            SeedFallbackProbe(
                prober,
                fallbackBudget,
                timeout,
                now,
            ).run()
        }
    }
}
