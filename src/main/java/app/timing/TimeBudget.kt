/*
 * Measures against System.nanoTime, so wall-clock changes do not move the deadline; limitedBy
 * starts a fresh budget, e.g. 5000 left capped at 3000 gives 3000 from now.
 */
package app.timing

/** A time budget of [totalMs] that starts running when it is made. */
class TimeBudget(totalMs: Long) {
    private val deadline = System.nanoTime() / 1_000_000 + totalMs

    /** Milliseconds left, never below 0. */
    fun remainingMillis(): Long = maxOf(0L, deadline - System.nanoTime() / 1_000_000)

    /** A new budget of what remains here, at most [capMs]. */
    fun limitedBy(capMs: Long): TimeBudget = TimeBudget(minOf(remainingMillis(), capMs))
}
