/*
 * Wraps a seed cache refresh: it holds the refresh inputs, and run builds a SeedRefreshJob from
 * them and runs it inside a new coroutine scope.
 */
package app.seed

import kotlinx.coroutines.coroutineScope

internal class ProbeLauncher(
    private val timeout: Long,
    private val generation: Long,
    private val result: SeedResult,
    private val manager: SeedManager,
    private val sourceName: String,
    private val hosts: ArrayList<String>,
    private val seen: LinkedHashMap<String, Boolean>,
    private val hostList: List<SeedEntry>,
    private val sourceList: List<SeedEntry>
) {
    suspend fun run() {
        val job = SeedRefreshJob(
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
        // coroutineScope suspends until every child coroutine that job.run starts in this scope
        // finishes, and cancels the rest if one fails.
        coroutineScope { job.run(this) }
    }
}
