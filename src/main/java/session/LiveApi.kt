/*
 * Backend calls for one generation; requests get the config auth headers and go out through
 * httpCall.
 */
package session

import app.seed.SeedManager
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.WalletBalance
import java.io.IOException
import lambdas.HttpSuspendLambda
import okhttp3.Request
import org.json.JSONObject
import runtime.ConfigAuthLambda
import runtime.HttpCallLambda

/** The live backend's API over the generation's HTTP client. */
class LiveApi(
    val config: LiveConfig,
    val authStore: SeedManager,
    val diagnosticSender: HttpCallLambda,
    val eventSource: HttpCallLambda,
    val tokenProvider: HttpSuspendLambda,
    val uploader: HttpCallLambda,
    val configAuth: ConfigAuthLambda,
    val sessionExpired: () -> Any?,
    val eventCall: HttpCallLambda,
    @JvmField val httpCall: HttpCallLambda,
) {
    /**
     * For example, an apiBaseUrl ending in one or more slashes loses them, so appending /wallet
     * gives a single slash.
     */
    @JvmField val endpoint = Endpoint(config.apiBaseUrl.trimEnd('/'))

    fun walletBalance(): WalletBalance {
        val request = configAuth(Request.Builder().url(endpoint.baseUrl + "/wallet").get()).build()
        httpCall.call(request).use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The diagnostic is sent before the throw, so callers see only the IOException.
                diagnosticSender("wallet HTTP ${response.code}")
                throw IOException("wallet request failed: HTTP ${response.code}")
            }
            val json = JSONObject(body)
            // A missing diamond or diamondDebt field makes getLong throw JSONException.
            return WalletBalance(json.getLong("diamond"), json.getLong("diamondDebt"))
        }
    }

    class Endpoint(@JvmField val baseUrl: String)
}
