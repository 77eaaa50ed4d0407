/*
 * Wraps an OkHttp client with checks that run before each call, in this order: wait at the gate,
 * the closed flag, the network check, the TLS rule, then an optional host rewrite from a seed
 * lookup that bind starts. The lookup runs once per bind on the client's scope, and every later
 * request reuses its result. The event stream gets its own job so it can be cancelled separately
 * from the client.
 */
package http

import android.content.Context
import app.seed.SeedManager
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The API client of one runtime generation: every request waits at the network gate, asks the
 * network check, is refused over plain http when TLS is required, and goes to the seed-resolved
 * host when a seed domain is set.
 */
class LiveHttpClient(
    val context: Context,
    val baseUrl: String,
    val tlsRequired: Boolean,
    private val awaitNetwork: () -> Unit,
    private val networkCheck: () -> Any?,
    val scope: CoroutineScope,
    val seedDomain: String?,
) {
    @JvmField val lock = Any()

    @Volatile @JvmField var closed = false

    /**
     * Job(parent) makes the stream's job a child of the client's job, so cancelling the client's
     * scope also cancels the stream, while cancelling the stream leaves the client running. When
     * the scope has no Job, the stream's job has no parent.
     */
    @JvmField val eventStream = EventStream(CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job])))

    private val okHttp = OkHttpClient()

    @Volatile private var resolvedHost: Deferred<String?>? = null

    /** Resolves the host through the seed manager when the client has a seed domain. */
    fun bind(seeds: SeedManager?) {
        // Each call replaces the earlier lookup; without a seed domain or a seed manager, requests
        // keep their own host.
        resolvedHost = if (seedDomain == null || seeds == null) null else scope.async(Dispatchers.IO) {
            // Takes the first listed host, or else the single host; a null resolve result leaves
            // the host unchanged.
            seeds.resolve(seedDomain)?.let { it.hosts.firstOrNull() ?: it.host }
        }
    }

    /** Drops the pooled connections, so the next requests open fresh ones. */
    fun reset() = okHttp.connectionPool.evictAll()

    fun execute(request: Request): Response {
        // The wait comes first so that a request held at the gate still sees a close made during
        // the wait.
        awaitNetwork()
        if (closed) throw IOException("HTTP client closed")
        // Anything other than Boolean true, null included, refuses the request.
        if (networkCheck() != true) throw IOException("network unavailable")
        if (tlsRequired && !request.url.isHttps) throw IOException("TLS required: ${request.url.scheme} refused")
        // Blocks the caller until the lookup finishes; a failed or cancelled lookup counts as no
        // host.
        val host = resolvedHost?.let { runBlocking { runCatching { it.await() }.getOrNull() } }
        // host[:port] of the seed result; with no port, the scheme's default (not the base URL's).
        val seed = host?.let { "${request.url.scheme}://$it".toHttpUrlOrNull() }
        // For example, a seed result with port 8443 sends the request to 8443, and an unparsable
        // result leaves the request as it was.
        val target = if (seed == null) request else request.newBuilder().url(request.url.newBuilder().host(seed.host).port(seed.port).build()).build()
        return okHttp.newCall(target).execute()
    }

    /** The client's server event stream; its scope is a child of the client's. */
    class EventStream(@JvmField val scope: CoroutineScope) {
        @JvmField val lock = Any()

        @Volatile @JvmField var closed = false

        @Volatile var call: Call? = null

        fun disconnect() {
            // Cancelling fails the in-flight call, and the stream then forgets it; a second
            // disconnect does nothing.
            call?.cancel()
            call = null
        }
    }
}
