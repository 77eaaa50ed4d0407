/*
 * Probes one host through the manager's prober, passing the timeout and the current clock reading.
 */
package app.seed

internal class SeedLookupTask(
    private val manager: SeedManager,
    private val host: String,
    private val timeout: Long
) {
    suspend fun run(): SeedResult? {
        val prober = manager.prober
        val now = manager.clock()
        return prober.probe(host, timeout, now)
    }
}
