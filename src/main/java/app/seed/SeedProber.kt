/*
 * Fetches and parses seed documents over OkHttp. probe turns one asynchronous call into a
 * suspending result, maps every failure to null and cancels the call when its coroutine is
 * cancelled. probeAll fans probes out and takes the first answer. SeedFallbackProbe probes the
 * built-in entry point within a TimeBudget. SeedRefreshJob probes each listed host and records
 * whether it answered in a shared map under the manager's lock.
 */
package app.seed

import app.timing.TimeBudget
import com.zb.live.sdk.LiveConfig
import java.io.IOException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/** Fetches seed documents: GET {scheme}://{host}/seed -> {"ttl": n, "hosts": [...]}. */
class SeedProber(config: LiveConfig) {
    /**
     * Debuggable builds fetch over plain http.
     */
    val scheme = if (config.debuggable) "http" else "https"

    /** The built-in entry point: host[:port] of config.apiBaseUrl. */
    val entryPoint: String = URI(config.apiBaseUrl).authority

    /** Cap in ms on the fallback probe's budget. */
    val fallbackCapMs = 3000L

    private val client = OkHttpClient()

    /** The document [host] serves within [timeout] ms, or null on any failure. [now]: when the probe started. */
    suspend fun probe(host: String, timeout: Long, now: Long): SeedResult? = suspendCancellableCoroutine { cont ->
        val call = runCatching { client.newCall(Request.Builder().url("$scheme://$host/seed").build()) }
            .getOrElse { return@suspendCancellableCoroutine cont.resume(null) }
        // A host that does not form a valid URL fails in newCall and resumes null above. OkHttp
        // treats a zero timeout as none, so an exhausted budget of 0 becomes 1 ms and the call
        // fails almost at once instead of running unbounded.
        call.timeout().timeout(timeout.coerceAtLeast(1), TimeUnit.MILLISECONDS)
        // Cancelling the probe's coroutine cancels the HTTP call.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            // Network errors, timeouts and cancellation all resume null.
            override fun onFailure(call: Call, e: IOException) = cont.resume(null)

            // use closes the response. A non-2xx status, a missing body, bad JSON or a missing ttl
            // or hosts field all become null through runCatching. Example: a 200 with
            // {"ttl":60,"hosts":["a","b"]} yields SeedResult(host, 60, [a, b]).
            override fun onResponse(call: Call, response: Response) = cont.resume(
                response.use { r -> runCatching { if (r.isSuccessful) parse(host, r.body!!.string()) else null }.getOrNull() },
            )
        })
    }

    /**
     * Probes [hosts] concurrently, tells [callback] of each answer and returns the first answer
     * (null if none). With [cancelRest] the other probes stop at the first answer; otherwise all finish.
     */
    suspend fun probeAll(
        hosts: List<String>, timeout: Long, now: Long, cancelRest: Boolean = true, callback: SeedProbeCallback,
    ): SeedResult? = coroutineScope {
        // One slot per host lets every probe send without suspending, even after the receiver
        // stops reading. For an empty list nothing sends and the result is null at once.
        val answers = Channel<SeedResult?>(hosts.size)
        // The callback runs on each probe's own coroutine before the send, possibly for several
        // hosts at once.
        for (host in hosts) launch { answers.send(probe(host, timeout, now)?.also { callback.onResult(it) }) }
        // Receives at most hosts.size values and stops at the first non-null. Example: answers
        // arriving as null, R2, R3 give R2 after two receives.
        val first = hosts.indices.firstNotNullOfOrNull { answers.receive() }
        // Without cancelling, coroutineScope waits for every remaining probe before returning, and
        // the callback can still fire for later answers.
        if (cancelRest) coroutineContext.cancelChildren()
        first
    }

    private fun parse(host: String, body: String): SeedResult {
        val json = JSONObject(body)
        val hosts = json.getJSONArray("hosts")
        return SeedResult(host, json.getLong("ttl"), List(hosts.length()) { hosts.getString(it) })
    }
}

/** Kind 0 records an answering host: ttlByHost[host] = its ttl, resultsByHost[host] = its document. */
class SeedProbeCallback(
    val ttlByHost: ConcurrentHashMap<String, Long>, val kind: Int, val resultsByHost: ConcurrentHashMap<String, SeedResult>,
) {
    fun onResult(result: SeedResult) {
        // Called concurrently by probeAll's probes, which the concurrent maps allow; a later
        // answer from the same host overwrites the earlier one.
        ttlByHost[result.host] = result.ttl
        resultsByHost[result.host] = result
    }
}

/** Probes the prober's built-in entry point within the budget. */
class SeedFallbackProbe(val prober: SeedProber, val budget: TimeBudget, val timeout: Long, val now: Long) {
    /**
     * Example: a 2000 ms timeout with 500 ms left probes for 500 ms; with nothing left, 0 is
     * passed and probe raises it to 1 ms.
     */
    suspend fun run(): SeedResult? = prober.probe(prober.entryPoint, minOf(timeout, budget.remainingMillis()), now)
}

/** Launches one probe per host on the scope; each records seen[host] = whether it answered. */
class SeedRefreshJob(
    val timeout: Long, val generation: Long, val result: SeedResult, val manager: SeedManager, val sourceName: String,
    val hosts: ArrayList<String>, val seen: LinkedHashMap<String, Boolean>, val hostList: List<SeedEntry>,
    val sourceList: List<SeedEntry>,
) {
    fun run(scope: CoroutineScope) {
        // run returns at once and seen fills in as probes finish, in completion order rather than
        // list order. A host listed twice is probed twice and the later result wins.
        for (host in hosts) scope.launch {
            val answered = manager.prober.probe(host, timeout, manager.clock()) != null
            // seen is a plain LinkedHashMap written from concurrent probes, so every write goes
            // through manager.lock.
            synchronized(manager.lock) { seen[host] = answered }
        }
    }
}
