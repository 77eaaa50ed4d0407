/*
 * Exercises the runtime's numbered-kind lambdas under Robolectric: room join, room leave, runtime
 * action, room readiness, and playback and presentation replies. Each test builds a lambda with a
 * kind number and calls invoke directly. Most tests first start a fresh runtime generation with
 * newRuntime, so session ids, the chat manager and its lattice are new. Helpers build specs, mark
 * a lattice live and drain its queue. Assertions cover the guards on stale sessions, sequences and
 * epochs. They also cover the state left on the lattice, metrics, RTC, view model and joined chat
 * rooms.
 */
package app.live.runtime

import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper.getMainLooper
import android.view.*
import android.widget.FrameLayout
import bridge.CallbackSink
import chat.*
import chat.LatticeState.*
import chatroom.ChatRoomViewModel
import com.zb.live.sdk.*
import config.*
import dispatch.TaskDispatcher
import event.Event
import io.agora.chat.ChatClient
import java.time.Duration.ofMillis
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import playback.PlaybackWatcher
import relay.SinkHolder
import ui.*

/** A new generation (unseen config) with a fresh chat session; its session id. */
internal fun newRuntime(debug: Boolean = false): Long {
    // Nulling imManager drops the chat manager that a new generation would otherwise keep
    // (InitializeTest shows it is kept).
    SdkRuntime.sessions.imManager = null
    // The nanoTime app id makes every config unequal to the last one, so initialize always starts
    // a new generation instead of keeping the runtime.
    LiveSDK.initialize(RuntimeEnvironment.getApplication(), LiveConfig("a${System.nanoTime()}", "host-1", "http://127.0.0.1:9", debuggable = debug))
    // The session id equals the new generation, which is why tests pass gen - 1 to mean a stale
    // session.
    return SdkRuntime.sessions.sessionId
}
internal fun im() = SdkRuntime.sessions.imManager
internal fun lattice(): Lattice = im().lattice
/**
 * Rooms the chat client reports as joined; tests check membership to see whether a join or leave
 * really reached the chat service.
 */
internal val rooms get() = ChatClient.getInstance().chatroomManager().joinedRooms
/**
 * Every field defaults to a non-blank value, which the readiness checks need; only the room and
 * token vary between tests.
 */
internal fun spec(room: String = "r1", token: String = "t") = JoinSpec(room, "h", token, "audience", "u")
/**
 * Started plus CONNECTED is the state in which a join request is actually sent, as
 * join_requestWaitsForAccountAndSendsOnlyWhenLive shows.
 */
internal fun live(l: Lattice) { l.started = true; l.connectionState = ConnectionState.CONNECTED }
/**
 * Kind 3 is a sequenced room request: it applies only when seq is newer than the lattice's
 * roomSeq.
 */
internal fun join(l: Lattice, seq: Long, room: String) = RoomJoinLambda(3, seq, l, room).invoke()
/** Waits until the tasks posted to the lattice so far have run. */
internal fun drain(l: Lattice) = CountDownLatch(1).let { l.post(it::countDown); assertTrue(it.await(5, TimeUnit.SECONDS)) }

@RunWith(RobolectricTestRunner::class)
class RuntimeLambdasTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests idle this looper to run posted callbacks or to advance its fake clock.
     */
    private val main get() = shadowOf(getMainLooper())
    private val replies = mutableListOf<String>()
    /**
     * Joins code, message and data with spaces, so a null argument prints as "null" in the
     * expected strings.
     */
    private val reply = ResultCallback { code, message, data -> replies += "$code $message $data" }
    /**
     * Each play check increments tries and reports the predicate's verdict for that try number.
     * For example, watcher { it == 3 } fails twice and succeeds on the third try.
     */
    private fun watcher(played: (Int) -> Boolean) = PlaybackWatcher(Handler(getMainLooper())) { it(played(++tries)) }
    private var tries = 0

    // RoomJoinLambda
    private val m get() = SdkRuntime.metrics()
    /**
     * Kind 0 takes a session generation, config and spec, and updates the metrics identity only
     * when the generation is current.
     */
    private fun identify(gen: Long, c: LiveConfig = SdkRuntime.config, s: JoinSpec = spec()) = RoomJoinLambda(0, gen, c, s).invoke()

    @Test fun join0_staleSessionKeepsIdentity() {
        val gen = newRuntime(); m.userId = "kept"; identify(gen - 1)
        assertEquals("kept", m.userId)
    }

    @Test fun join0_blankIdKeepsOldOne() {
        // The first call sets userId from the config's host-1, because the spec's uid is blank,
        // and sets merchantId from the config's appId. The second call, with blank ids everywhere,
        // must leave both unchanged.
        val gen = newRuntime(); val c = SdkRuntime.config; val blank = JoinSpec("r", " ", "t", "a", "u")
        identify(gen, c, blank); identify(gen, c.copy(appId = " ", hostUid = " "), blank) // blank spec uid: the config's
        assertEquals(listOf("host-1", c.appId), listOf(m.userId, m.merchantId))
    }

    @Test fun join0_smokeTestOnlyWhenDebuggable() {
        // lastEvent is cleared first so that a value left by an earlier test cannot satisfy the
        // null check.
        m.lastEvent = null; identify(newRuntime()); assertNull(m.lastEvent)
        identify(newRuntime(true)); assertEquals("_sdk_smoke_test", m.lastEvent)
    }

    @Test fun join1_accountUpdateNeedsNewerSequence() {
        newRuntime(); val l = lattice(); val a = LatticeAccount("h")
        // Both updates carry sequence 1. Once the first is applied, the second is not newer and is
        // dropped, so the account stays a.
        for (next in listOf(a, LatticeAccount("late"))) RoomJoinLambda(1, 1, l, AccountUpdate(next)).invoke()
        assertSame(a, l.account)
    }

    @Test fun join2_callbackNeedsCurrentEpoch() {
        newRuntime(); val l = lattice(); var runs = 0
        // The same callback is offered at epochs 0 and 1; only the epoch matching the lattice runs
        // it, giving one run.
        for (epoch in 0L..1L) RoomJoinLambda(epoch, l) { runs++ }.invoke()
        assertEquals(1, runs)
    }

    @Test fun join_requestNeedsNewerSequenceEvenWhenBlank() {
        // A blank room at seq 2 still advances roomSeq and clears desiredRoom. The later request
        // at seq 1 is older and ignored.
        newRuntime(); val l = lattice(); join(l, 2, " "); join(l, 1, "r1")
        assertEquals(2L to null, l.roomSeq to l.desiredRoom)
    }

    @Test fun join_requestWaitsForAccountAndSendsOnlyWhenLive() {
        // Three stages: with no account the request parks; with an account but not live it moves
        // to JOINING without joining; once live, the next request joins.
        newRuntime(); val l = lattice(); join(l, 1, "w1")
        assertEquals(WAITING_FOR_ACCOUNT, l.state)
        l.account = LatticeAccount(null); join(l, 2, "w2")
        assertEquals(JOINING, l.state); assertFalse("w2" in rooms)
        live(l); join(l, 3, "w3")
        assertEquals(JOINED to "w3", l.state to l.joinedRoom); assertTrue("w3" in rooms)
    }

    // RoomLeaveLambda (kind 1 is in SdkRuntimePathsTest)
    @Test fun leave0_networkCheckOnlyForActiveSession() {
        // Kind 0 gives false for a stale generation; for the current one it gives whether an
        // active network exists.
        val gen = newRuntime(); val cm = app.getSystemService(ConnectivityManager::class.java)!!
        assertEquals(listOf(false, cm.activeNetwork != null), listOf(gen - 1, gen).map { RoomLeaveLambda(it, cm, 0).invoke() })
    }

    @Test fun leave2_flushesOnlyForCurrentChatSession() {
        // Two generations give two chat managers. Flushing through the superseded one leaves the
        // current queue alone, while flushing through the current one empties it.
        newRuntime(); val old = im(); val gen = newRuntime(); val im = im()
        im.pendingMessages += "m"; RoomLeaveLambda(gen, old, 2).invoke(); assertEquals(1, im.pendingMessages.size)
        RoomLeaveLambda(gen, im, 2).invoke(); assertEquals(0, im.pendingMessages.size)
    }

    @Test fun leave_underSequenceGuardRejoinsHome() {
        // Leave kind 3 is sequenced like joins. Seq 1 equals the join's and is rejected, leaving
        // r9 joined. Seq 2 is newer: it leaves r9, resets to NONE and rejoins the account's home9.
        newRuntime(); val l = lattice(); l.account = LatticeAccount("home9"); live(l); join(l, 1, "r9")
        RoomLeaveLambda(1, l, 3).invoke(); assertTrue("r9" in rooms)
        RoomLeaveLambda(2, l, 3).invoke()
        assertEquals(NONE to null, l.state to l.desiredRoom); assertFalse("r9" in rooms); assertTrue("home9" in rooms)
    }

    // RuntimeActionLambda
    @Test fun action0_matchesRtcRoom() {
        // Kind 0 compares the given name with the RTC room name.
        newRuntime(); SdkRuntime.rtc().roomName = "live"
        assertEquals(listOf(true, false), listOf("live", "x").map { RuntimeActionLambda(null, 0, it).invoke() })
    }

    @Test fun action1_matchesEntrySpec() {
        val e = RoomEntry(spec())
        // Kind 1 checks a target against the entry's spec; a role other than the spec's audience
        // fails.
        assertEquals(listOf(true, false), listOf("audience", "host").map { RuntimeActionLambda(e, 1, RoomTarget(it, "r1", "u", "t")).invoke() })
    }

    @Test fun action2_accountSequenceSaturates() {
        // At Long.MAX_VALUE, kind 2 still applies the update and keeps the sequence there rather
        // than wrapping it negative.
        newRuntime(); val l = lattice(); val a = LatticeAccount("h"); l.accountSeq = Long.MAX_VALUE
        RuntimeActionLambda(l, 2, AccountUpdate(a)).invoke()
        assertEquals(Long.MAX_VALUE to a, l.accountSeq to l.account)
    }

    @Test fun action3_dropsOnlyCurrentAccount() {
        newRuntime(); val l = lattice(); val a = LatticeAccount("h"); l.account = a
        // A separate instance with the same name does not clear the account; only the instance
        // held by the lattice does.
        RuntimeActionLambda(l, 3, LatticeAccount("h")).invoke(); assertSame(a, l.account)
        RuntimeActionLambda(l, 3, a).invoke(); assertNull(l.account)
    }

    @Test fun action4_skippedOnClosedLattice() {
        newRuntime(); val l = lattice(); var runs = 0
        // Kind 4 runs the callback only while the lattice is not closed.
        for (closed in listOf(false, true)) { l.closed = closed; RuntimeActionLambda(l) { runs++ }.invoke() }
        assertEquals(1, runs)
    }

    @Test fun action5_requestsRoomOnLatticeQueue() {
        // Kind 5 only posts the request to the lattice queue. Waiting for a latch posted
        // afterwards ensures the request has run before desiredRoom is read.
        newRuntime(); val l = lattice(); RuntimeActionLambda(TaskDispatcher(l), 5, "r5").invoke(); drain(l)
        assertEquals("r5", l.desiredRoom)
    }

    @Test fun action6_joinResultReachesViewModel() {
        newRuntime(); val vms = listOf(ChatRoomViewModel(), ChatRoomViewModel())
        // Joining r6 reports 0 and joins the room; the blank room reports 400.
        for ((room, vm) in listOf("r6", " ").zip(vms)) RuntimeActionLambda(room, im(), vm).invoke()
        assertEquals(listOf(0, 400), vms.map { it.joinResult }); assertTrue("r6" in rooms)
    }

    @Test fun action7_oneSurfaceHostMoves() {
        newRuntime(); val rtc = SdkRuntime.rtc(); val a = FrameLayout(app); val b = FrameLayout(app); a.addView(View(app))
        // Attaching to a replaces a's existing child. Moving to b then leaves a empty and puts the
        // very same host view in b.
        RuntimeActionLambda(rtc, 7, a).invoke(); val host = rtc.surfaceHost; RuntimeActionLambda(rtc, 7, b).invoke()
        assertEquals(listOf(0, 1), listOf(a.childCount, b.childCount)); assertSame(host, b.getChildAt(0))
    }

    @Test fun action8_nullFeedViewKeepsPrevious() {
        newRuntime(); val rtc = SdkRuntime.rtc(); val view = TextureView(app)
        // A null view after a real one is ignored: the first feed view stays and no reattach is
        // scheduled.
        for (v in listOf(view, null)) RuntimeActionLambda(v, 8, rtc).invoke()
        assertSame(view, rtc.feedView); assertFalse(rtc.reattachPending)
    }

    @Test fun action8_reattachWithoutReadyEngineIsPending() {
        newRuntime(); val rtc = SdkRuntime.rtc(); val log = mutableListOf<String>()
        // An attached session with a request id and room makes a new feed view trigger a reattach.
        // With no ready engine, the reattach stays pending; the log shows the reattach followed by
        // a forced remote request for id 7.
        rtc.rtcLogger = { log += it }; rtc.attached = true; rtc.requestId = 7; rtc.roomName = "live"
        RuntimeActionLambda(TextureView(app), 8, rtc).invoke()
        assertTrue(rtc.reattachPending); assertEquals(listOf("RTC_REATTACH_FEED room=live 0x0", "RTC_REQUEST_REMOTE 7 force"), log)
    }

    @Test fun action9_callbackOnlyWhileFragmentHasView() {
        newRuntime(); val seen = mutableListOf<Any>(); val sink = CallbackSink { seen += it }
        // The first fragment was never added, so the sink must not see it. The container shown by
        // a set-up activity is delivered once the main looper runs the posted task.
        RuntimeActionLambda(LiveSDK.createFragment(), 9, sink).invoke(); LiveSDK.close()
        Robolectric.buildActivity(LiveContainerActivity::class.java).setup(); val shown = SdkRuntime.activeContainer.get()
        RuntimeActionLambda(shown, 9, sink).invoke(); main.idle(); LiveSDK.close()
        assertEquals(listOf(shown), seen)
    }

    @Test fun action10_handledEvenWhenActionThrows() {
        val sheet = ActionSheet()
        // The exception still reaches the caller, yet the sheet is marked handled.
        assertThrows(IllegalStateException::class.java) { RuntimeActionLambda(sheet, 10, { error("boom") }).invoke() }
        assertTrue(sheet.handled)
    }

    @Test fun actionDefault_relaysEventToSink() {
        val got = mutableListOf<Event>(); val e = Event("n", 1)
        // Kind 11 has no explicit case and falls to the default, which relays the event to the
        // held sink.
        RuntimeActionLambda(SinkHolder(sink.Sink { got += it }), 11, e).invoke()
        assertEquals(listOf(e), got)
    }

    // RoomReadyCheck
    @Test fun ready0AndDefault_needNonEmptyRoomHostToken() {
        // A token of one space passes kinds 0 and 2, while an empty token fails both, so the check
        // is for emptiness, not blankness.
        val e = RoomEntry(spec(token = " ")); val kinds = listOf(0, 2)
        assertEquals(listOf(true, true), kinds.map { RoomReadyCheck(e, it).invoke() })
        e.request.spec.token = ""; assertEquals(listOf(false, false), kinds.map { RoomReadyCheck(e, it).invoke() })
    }

    @Test fun ready1_entryTargetMatchesSpec() {
        val e = RoomEntry(spec()); assertEquals(true, RoomReadyCheck(e, 1).invoke())
        // Kind 1 compares the entry's roomId with the spec's room; changing it to r2 fails the
        // check.
        e.roomId = "r2"; assertEquals(false, RoomReadyCheck(e, 1).invoke())
    }

    // PlaybackResultCallback, PresentationResultCallback
    @Test fun playback0_repliesSuccessWithPlayedAndCount() {
        // Kind 0 replies with code 0 and "success", and puts played and count in the JSON data.
        PlaybackResultCallback(reply, 3).invoke(false)
        assertEquals(listOf("0 success {\"played\":false,\"count\":3}"), replies)
    }

    @Test fun playback_retriesEvery250msUntilPlayed() {
        // Attempt 1 is current. Retries run every 250 ms: no retry at 249 ms, the second try at
        // 250 ms, and the third try within the next second succeeds, so timedOut stays false.
        val w = watcher { it == 3 }; w.attempt = 1; w.play(1)
        main.idleFor(ofMillis(249)); assertEquals(1, tries)
        main.idleFor(ofMillis(1)); assertEquals(2, tries)
        main.idleFor(ofMillis(1000)); assertEquals(3 to false, tries to w.timedOut)
    }

    private fun ignored(w: PlaybackWatcher, count: Int) {
        // Results against a watcher in the wrong state must schedule no tries and leave timedOut
        // null.
        for (played in listOf(false, true)) PlaybackResultCallback(count, w).invoke(played)
        main.idleFor(ofMillis(1000)); assertEquals(0 to null, tries to w.timedOut)
    }

    /**
     * The watcher is on attempt 2, so a result for attempt 1 is superseded.
     */
    @Test fun playback_supersededAttemptIgnored() = ignored(watcher { false }.apply { attempt = 2 }, 1)

    /**
     * Once settled, the watcher ignores results even for a current attempt.
     */
    @Test fun playback_settledWatcherIgnored() = ignored(watcher { false }.apply { settled = true }, 0)

    @Test fun presentation_mapsOutcomeToCode() {
        // Kind 0 maps true to success and false to room_entry_cancelled. Kind 1 with false gives
        // presentation_failed with accepted:false data.
        for ((kind, ok) in listOf(0 to true, 0 to false, 1 to false)) PresentationResultCallback(reply, kind).invoke(ok)
        assertEquals(listOf("0 success null", "-1 room_entry_cancelled null", "-1 presentation_failed {\"accepted\":false}"), replies)
    }
}
