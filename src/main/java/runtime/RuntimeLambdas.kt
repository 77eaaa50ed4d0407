/*
 * Function objects of one generation that build and send requests, plus the holder for that
 * generation's session.
 */
package runtime

import app.seed.SeedManager
import com.zb.live.sdk.LiveConfig
import http.LiveHttpClient
import kotlinx.coroutines.CoroutineScope
import log.SdkLog
import okhttp3.Request
import okhttp3.Response
import session.LiveApi

/** Kind 0: adds the auth of a request for its generation (appId, hostUid, bearer access token). */
class ConfigAuthLambda(
    val kind: Int,
    val generation: Long,
    val config: LiveConfig,
    val authStore: SeedManager,
) : (Request.Builder) -> Request.Builder {
    override fun invoke(builder: Request.Builder): Request.Builder {
        // header replaces any earlier value under the same name, so applying the lambda twice
        // leaves one copy of each header.
        builder.header("X-App-Id", config.appId).header("X-Host-Uid", config.hostUid)
        val token = authStore.accessToken
        // A blank token, such as one made only of spaces, sends no Authorization header.
        if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
        return builder
    }
}

/**
 * One lambda over the HTTP client whose kind picks the job: 0 executes a request, 1 logs a socket
 * diagnostic and 3 sends a diagnostic.
 */
class HttpCallLambda(val kind: Int, val client: LiveHttpClient) : (Any?) -> Any? {
    /**
     * Any kind other than 0 and 1 logs a warning, not only kind 3.
     */
    override fun invoke(argument: Any?): Any? = when (kind) {
        0 -> client.execute(argument as Request)
        1 -> SdkLog.info("PackageSocket", argument.toString())
        else -> SdkLog.warn("LiveApi", "diagnostic: $argument", null)
    }

    /**
     * Expects kind 0: other kinds return Unit, which fails the cast with ClassCastException.
     */
    fun call(request: Request): Response = invoke(request) as Response
}

/** Holds the session of one runtime generation. */
class SessionKeeper(
    val generation: Long,
    val scope: CoroutineScope,
    val api: LiveApi,
    val authStore: SeedManager,
)
