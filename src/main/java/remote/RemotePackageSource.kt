/*
 * Downloads the package document over its own OkHttp client; httpClient must be set before fetch
 * is called.
 */
package remote

import android.content.Context
import app.live.runtime.SdkRuntime
import local.LocalPackageSource
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Fetches the package document from {baseUrl}/package with its own OkHttp client. */
class RemotePackageSource(val kind: Int) {
    var diagnosticLogger: ((Any?) -> Any?)? = null
    var contextProvider: (() -> Context)? = null
    var localSource: LocalPackageSource? = null
    var directHostApplier: ((Any?) -> Any?)? = null
    lateinit var httpClient: OkHttpClient

    fun fetch(): JSONObject? = try {
        val request = Request.Builder().url(SdkRuntime.api().endpoint.baseUrl + "/package").build()
        // use closes the response on every path, the throwing ones included.
        httpClient.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            JSONObject(response.body!!.string())
        }
    } catch (error: Exception) {
        // Any failure becomes null after diagnosticLogger, if set, gets its message: a non-2xx
        // status from check, a missing body, bad JSON or an I/O error.
        diagnosticLogger?.invoke("package fetch failed: ${error.message}")
        null
    }
}
