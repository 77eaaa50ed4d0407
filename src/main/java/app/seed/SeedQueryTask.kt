package app.seed

import java.util.concurrent.ConcurrentHashMap

internal class SeedQueryTask(
    private val manager: SeedManager,
    private val seeds: ArrayList<SeedEntry>,
    private val timeout: Long,
    private val hostTimes: ConcurrentHashMap<String, Long>,
    private val hostErrors: ConcurrentHashMap<String, SeedResult>
) {
    suspend fun run(): SeedResult? {
        val prober = manager.prober
        val wsSeedsList = ArrayList<String>(seeds.size)
        for (seed in seeds) {
            wsSeedsList.add(seed.host)
        }

        val wsSeedsBatch = wsSeedsList
        val longValue = manager.clock()
        // The callback writes per-host times and errors straight into the shared maps, so the
        // resolver sees them even if this task times out.
        val callback = SeedProbeCallback(hostTimes, 0, hostErrors)

        // The parameter before the callback keeps its default value.
        val settings = prober.probeAll(wsSeedsBatch, timeout, longValue, callback = callback)
        return settings
    }
}
