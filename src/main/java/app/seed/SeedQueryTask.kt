/*
 * Probes a set of seed hosts in one probeAll call, with a SeedProbeCallback that writes into the
 * shared ttlByHost and resultsByHost maps.
 */
package app.seed

import java.util.concurrent.ConcurrentHashMap

internal class SeedQueryTask(
    private val manager: SeedManager,
    private val seeds: ArrayList<SeedEntry>,
    private val timeout: Long,
    private val ttlByHost: ConcurrentHashMap<String, Long>,
    private val resultsByHost: ConcurrentHashMap<String, SeedResult>
) {
    suspend fun run(): SeedResult? {
        val prober = manager.prober
        // Hosts follow the order of seeds, and duplicates are kept.
        val hosts = ArrayList<String>(seeds.size)
        for (seed in seeds) {
            hosts.add(seed.host)
        }

        val now = manager.clock()
        val callback = SeedProbeCallback(ttlByHost, 0, resultsByHost)

        // The parameter before the callback keeps its default value.
        return prober.probeAll(hosts, timeout, now, callback = callback)
    }
}
