/*
 * Drives the runtime's suspend work the way the runtime itself triggers it: teardown through a
 * leave lambda, and reconnect or pending-entry resume through the network callback. It also covers
 * the guards in resumeSession. Tests wait on the session's cleanupJob or reconnectJob, or poll,
 * because that work runs off the test thread.
 */
package app.live.runtime

import android.os.Looper.getMainLooper
import chat.ConnectionState.*
import com.zb.live.sdk.LiveSDK
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The SdkRuntime suspend methods, reached the way the runtime reaches them. */
@RunWith(RobolectricTestRunner::class)
class SdkRuntimePathsTest {
    private val sessions = SdkRuntime.sessions
    /**
     * Feeds the registered network monitor an available network with the given id, which starts
     * reconnect or resume work.
     */
    private fun available(id: Int) = (SdkRuntime.networkCallback as NetworkMonitorCallback).onAvailable(ShadowNetwork.newInstance(id))
    /**
     * Polls every 10 ms, up to about five seconds, and fails the test otherwise.
     */
    private fun until(ok: () -> Boolean) { repeat(500) { if (ok()) return; Thread.sleep(10) }; fail("timed out") }

    @Test fun teardown_staleSessionDoesNothing() {
        // A leave of kind 1 for a stale generation releases neither RTC nor the session.
        RoomLeaveLambda(newRuntime() - 1, spec(), 1).invoke()
        assertFalse(SdkRuntime.rtc().released || sessions.released)
    }

    @Test fun teardown_releasesSessionAndClosesChatThroughLeaveRoom() {
        val gen = newRuntime(); val l = lattice(); val rtc = SdkRuntime.rtc(); val log = mutableListOf<String>()
        // The stage room, a joined room and a join job give teardown state to clear; the job shows
        // that teardown cancels it.
        rtc.rtcLogger = { log += it }; SdkRuntime.stage().room = "s"; val join = Job(); sessions.joinJob = join
        live(l); RoomJoinLambda(3, 1, l, "t1").invoke()
        RoomLeaveLambda(gen, spec(), 1).invoke()
        // Teardown finishes on cleanupJob; idling the main looper then runs anything it posted
        // there.
        runBlocking { sessions.cleanupJob.join() }; shadowOf(getMainLooper()).idle()
        assertTrue(sessions.released && rtc.released && join.isCancelled); assertEquals(listOf("RTC_RELEASED"), log)
        assertEquals(listOf(null, null, DISCONNECTED), listOf(SdkRuntime.stage().room, l.joinedRoom, l.connectionState))
        assertFalse("t1" in rooms)
    }

    @Test fun networkAvailable_reconnectsChatThroughResumeService() {
        val gen = newRuntime(); val l = lattice(); LiveSDK.createFragment()
        // After teardown the chat is disconnected, so the room request only records n1 without
        // joining. The network coming back reconnects, and n1 is joined.
        RoomLeaveLambda(gen, spec(), 1).invoke(); runBlocking { sessions.cleanupJob.join() }
        RoomJoinLambda(3, l.roomSeq + 1, l, "n1").invoke(); assertFalse("n1" in rooms)
        available(77); runBlocking { sessions.reconnectJob.join() }; drain(l); LiveSDK.close()
        assertEquals(CONNECTED to "n1", l.connectionState to l.joinedRoom)
    }

    @Test fun networkAvailable_reentersPendingEntryThroughResumeSession() {
        val gen = newRuntime(); val l = lattice(); val e = RoomEntry(spec("p1", token = ""))
        // An empty token makes the entry unready, so refreshEntry keeps it pending for this
        // generation. Once the token is set, network availability re-enters it and clears the
        // pending slot.
        SdkRuntime.refreshEntry(e, false); until { sessions.entry(gen) != null } // not ready: kept pending
        e.request.spec.token = "t"; available(78); until { l.desiredRoom == "p1" }
        assertNull(sessions.entry(gen)); assertTrue(sessions.active)
    }

    @Test fun resumeSession_supersededAttemptOrOwnerEntersNothing() {
        // The first pass uses a superseded attempt (now - 1) and the second the current attempt
        // with an unrelated owner; both must be refused.
        val gen = newRuntime(); val e = RoomEntry(spec("s1", token = "")); val now = SdkRuntime.joinAttempts.get().toInt()
        for ((attempt, owner) in listOf(now - 1 to null, now to object : RuntimeOwner {}))
            runBlocking { SdkRuntime.INSTANCE.resumeSession(e, "a", "s1", "u", attempt, "", owner) }
        assertNull(sessions.entry(gen)) // enterRoom would have kept the unready entry pending
    }
}
