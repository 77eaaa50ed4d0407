/*
 * Function objects handed to runtime components. Both context lambdas return
 * context.applicationContext on each call, so an activity passed to them is not handed on.
 */
package lambdas

import android.content.Context
import app.live.runtime.SdkRuntime
import http.LiveHttpClient

/** Gives the application context to the component it was handed to. */
class ContextLambda(val kind: Int, val context: Context) : () -> Context {
    override fun invoke(): Context = context.applicationContext
}

/** Gives the package store and its sources the application context. */
class ContextProviderLambda(val context: Context, val kind: Int) : () -> Context {
    override fun invoke(): Context = context.applicationContext
}

/** The suspend token provider of the API: the auth store's access token. */
class HttpSuspendLambda(val client: LiveHttpClient, val completion: Any?, val arity: Int) : suspend () -> String {
    /**
     * The token is read on each call, so the next call sees a token that was replaced in the auth
     * store.
     */
    override suspend fun invoke(): String = SdkRuntime.authStore().accessToken
}
