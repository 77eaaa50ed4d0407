/*
 * Deferred actions run as Function0, with kind picking one of four jobs: report whether a network
 * is available, tear down every runtime part of a room for the active session, flush pending work
 * for a matching chat session, or make a lattice leave its room. For the first three kinds
 * expectedId is a session id, and for the last it is a room sequence number.
 */
package app.live.runtime;

import android.net.ConnectivityManager;

import chat.ChatSession;
import chat.Lattice;
import chat.LatticeAccount;
import chat.LatticeState;
import config.JoinSpec;
import java.util.concurrent.CancellationException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.Job;
import overlay.OverlayController;
import rtc.RtcController;
import rtc.RtcTask;
import stage.StageController;
import stage.StageTask;

public final class RoomLeaveLambda extends Lambda implements Function0 {
    public final int kind;
    public final long expectedId;
    public final Object payload;

    public RoomLeaveLambda(long expectedId, Object payload, int kind) {
        super(0);
        this.kind = kind;
        this.expectedId = expectedId;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        boolean available;
        switch (this.kind) {
            case 0:
                if (this.expectedId != SdkRuntime.activeSessionId.get()) {
                    available = false;
                } else {
                    ConnectivityManager connectivityManager = (ConnectivityManager) this.payload;
                    // A stale session reports false. A missing ConnectivityManager counts as
                    // available; otherwise an active network is required.
                    available = connectivityManager == null || connectivityManager.getActiveNetwork() != null;
                }
                return available;
            case 1: {
                long sessionId = this.expectedId;
                JoinSpec spec = (JoinSpec) this.payload;
                if (sessionId == SdkRuntime.activeSessionId.get()) {
                    String roomName = SdkRuntime.rtc().roomName;
                    // An RTC room with no name is released as an empty string.
                    SdkRuntime.releaseRoom(roomName == null ? "" : roomName);
                    SessionRegistry sessions = SdkRuntime.sessions;
                    Job job = sessions.detachJob(sessionId);
                    if (job != null) {
                        job.cancel((CancellationException) null);
                    }
                    Job pendingJob;
                    // Taking the pending job and bumping jobEpoch happen together under the
                    // registry lock, and only for the registry's current session. The job is
                    // cancelled after the lock is released.
                    synchronized (sessions) {
                        if (sessionId != sessions.sessionId) {
                            pendingJob = null;
                        } else {
                            sessions.jobEpoch += 1L;
                            pendingJob = sessions.pendingJob;
                            sessions.pendingJob = null;
                        }
                    }
                    if (pendingJob != null) {
                        pendingJob.cancel((CancellationException) null);
                    }
                    sessions.setConnected(sessionId, false);
                    OverlayController overlay = SdkRuntime.overlay;
                    if (overlay != null) {
                        overlay.reset(false, false, false);
                    }
                    RtcController rtc = SdkRuntime.rtc();
                    // This is read before release(), so the queued task learns whether the
                    // controller was still live before this teardown.
                    boolean notReleased = !rtc.released;
                    rtc.release();
                    rtc.enqueue(new RtcTask(rtc, notReleased, 3));
                    StageController stage = SdkRuntime.stage();
                    stage.handler.post(new StageTask(stage, 0));
                    // Each teardown takes a fresh attempt number, which is passed to closeChat.
                    long attempt = SdkRuntime.joinAttempts.incrementAndGet();
                    ChatSession chatSession = sessions.chatSession(sessionId);
                    if (chatSession != null) {
                        SdkRuntime.closeChat(sessionId, spec, chatSession, attempt);
                    }
                }
                return Unit.INSTANCE;
            }
            case 2: {
                long sessionId = this.expectedId;
                if (sessionId == SdkRuntime.activeSessionId.get()
                        && SdkRuntime.sessions.chatSession(sessionId) == this.payload) {
                    SdkRuntime.flushPending();
                }
                return Unit.INSTANCE;
            }
            default: {
                long roomSeq = this.expectedId;
                Lattice lattice = (Lattice) this.payload;
                // Only a newer room sequence takes effect; equal or older ones are ignored.
                if (roomSeq > lattice.roomSeq) {
                    lattice.roomSeq = roomSeq;
                    String joinedRoom = lattice.joinedRoom;
                    String joiningRoom = lattice.joiningRoom;
                    // The room names are read first, then every join field is reset and the state
                    // set to NONE before any leave is sent.
                    lattice.desiredRoom = null;
                    lattice.joinedRoom = null;
                    lattice.roomEpoch++;
                    lattice.joinEpoch++;
                    lattice.joinConfirmed = false;
                    lattice.retryCount = 0;
                    lattice.cancelRetry();
                    lattice.state = LatticeState.NONE;
                    lattice.notifyState();
                    // The joining room takes priority, and the joined room is left only when no
                    // join is in progress.
                    if (joiningRoom != null) {
                        lattice.leaveRoom(joiningRoom);
                    } else if (joinedRoom != null) {
                        lattice.leaveRoom(joinedRoom);
                    }
                    LatticeAccount account = lattice.account;
                    if (account != null) {
                        String homeRoom = account.homeRoom;
                        if (homeRoom != null) {
                            // The account's home room is joined again unless it is the room whose
                            // join was just abandoned.
                            if (homeRoom.equals(joiningRoom)) {
                                homeRoom = null;
                            }
                            if (homeRoom != null) {
                                lattice.connection.joinRoom(homeRoom);
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
