/*
 * Logs through android.util.Log. debugEnabled is volatile, so turning it on from one thread takes
 * effect for info calls made on other threads.
 */
package log

import android.util.Log

/** The SDK's log: info lines only while debugEnabled, warnings always. */
object SdkLog {
    @JvmField
    @Volatile
    var debugEnabled: Boolean = false

    @JvmStatic
    fun info(tag: String, message: String) {
        if (debugEnabled) Log.i(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String, error: Throwable?) {
        Log.w(tag, message, error)
    }
}
