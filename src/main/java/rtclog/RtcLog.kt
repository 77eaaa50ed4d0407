/*
 * Logs RTC messages under the tag RTC, printed only while SdkLog.debugEnabled is true.
 */
package rtclog

import log.SdkLog

object RtcLog {
    @JvmStatic
    fun logRtc(message: String) = SdkLog.info("RTC", message)
}
