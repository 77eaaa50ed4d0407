/*
 * Builds coroutine scopes on the default dispatcher, tied to a caller's job, and holds a debug
 * flag that is visible across threads.
 */
package support

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

object Scopes {
    @JvmStatic
    fun newScope(job: Job): CoroutineScope = CoroutineScope(Dispatchers.Default + job)
}

object RtcDebug {
    @JvmField
    @Volatile
    var enabled: Boolean = false
}
