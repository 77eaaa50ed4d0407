/*
 * A gate built on a single monitor that opens, closes and blocks callers.
 */
package network

/** The HTTP gate: requests wait in await() while it is closed. */
class NetworkState(@Volatile var open: Boolean) {
    private val lock = Object()

    /**
     * Discards reopen's result, so callers cannot tell whether the gate was closed.
     */
    fun markAvailable() {
        reopen()
    }

    /** Opens the gate and wakes the waiting requests; true only when it was closed. */
    fun reopen(): Boolean = synchronized(lock) {
        if (open) return false
        open = true
        lock.notifyAll()
        true
    }

    fun close() = synchronized(lock) { open = false }

    fun await() = synchronized(lock) {
        // Loops because wait can return without notifyAll; close wakes no one, so waiters leave
        // only after a reopen.
        while (!open) lock.wait()
    }
}
