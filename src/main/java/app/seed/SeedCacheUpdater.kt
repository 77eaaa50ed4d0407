/*
 * Runs a seed probe refresh within the manager's refreshDelay. Then, under manager.lock, it
 * commits the hosts and seen map only if this refresh's generation is still current.
 */
package app.seed

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun updateSeedCache(
    timeout: Long,
    generation: Long,
    result: SeedResult,
    manager: SeedManager,
    sourceName: String,
    hosts: ArrayList<String>,
    seen: LinkedHashMap<String, Boolean>,
    hostList: List<SeedEntry>,
    sourceList: List<SeedEntry>
) {
    val refreshDelay = manager.refreshDelay
    val probe = ProbeLauncher(
        timeout = timeout,
        generation = generation,
        result = result,
        manager = manager,
        sourceName = sourceName,
        hosts = hosts,
        seen = seen,
        hostList = hostList,
        sourceList = sourceList
    )
    // On timeout the result is null, and the code goes on to commit whatever hosts and seen hold
    // so far.
    withTimeoutOrNull(refreshDelay) { probe.run() }
    // Throws if this coroutine was cancelled, so a cancelled refresh commits nothing.
    currentCoroutineContext().ensureActive()

    synchronized(manager.lock) {
        // A newer refresh has started; drop these results.
        if (generation != manager.currentGeneration) return

        for (host in hosts) {
            // Hosts not yet in seen are added as false, and existing entries keep their value.
            seen.putIfAbsent(host, false)
        }
        manager.commitResults(hostList, sourceList, seen, sourceName)
    }
}
