/*
 * A runnable queued after an RTC release.
 */
package rtc;

/** An RTC task; kind 3 follows a release and traces RTC_RELEASED when RTC had been active. */
public final class RtcTask implements Runnable {
    public final RtcController rtc;
    public final boolean wasActive;
    public final int kind;

    public RtcTask(RtcController rtc, boolean wasActive, int kind) {
        this.rtc = rtc;
        this.wasActive = wasActive;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Only kind 3 with wasActive traces RTC_RELEASED; other kinds, or an RTC that was not
        // active, do nothing.
        if (kind == 3 && wasActive) rtc.trace("RTC_RELEASED");
    }
}
