/*
 * Deferred actions run as Function0, with kind selecting one of four jobs: identify the user to
 * metrics for an active session, apply an account update, run a callback for a matching lattice
 * epoch, or switch the lattice to a new room. Depending on kind, expectedId is a session id, a
 * sequence number or an epoch. For the sequence-guarded kinds, only values newer than the
 * lattice's stored counter take effect, so late or repeated tasks are dropped.
 */
package app.live.runtime;

import chat.AccountUpdate;
import chat.ConnectionState;
import chat.Lattice;
import chat.LatticeState;

import com.zb.live.sdk.LiveConfig;

import config.JoinSpec;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import log.SdkLog;
import metrics.MetricsRuntime;

public final class RoomJoinLambda extends Lambda implements Function0 {
    public final int kind;
    public final long expectedId;
    public final Object target;
    public final Object action;

    public RoomJoinLambda(int kind, long expectedId, Object target, Object action) {
        super(0);
        this.kind = kind;
        this.expectedId = expectedId;
        this.target = target;
        this.action = action;
    }

    public RoomJoinLambda(long expectedId, Lattice lattice, Function0 callback) {
        super(0);
        this.kind = 2;
        this.expectedId = expectedId;
        this.target = lattice;
        this.action = callback;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                long sessionId = this.expectedId;
                LiveConfig liveConfig = (LiveConfig) this.target;
                JoinSpec spec = (JoinSpec) this.action;
                // Metrics are updated only while the session this task was made for is still the
                // active one.
                if (sessionId == SdkRuntime.activeSessionId.get()) {
                    MetricsRuntime metricsRuntime = SdkRuntime.metrics();
                    String specUid = spec.hostUid;
                    // When the spec's hostUid is blank, the config's host uid is used
                    // instead. Each metrics id is overwritten only by a non-null value that is
                    // not blank; otherwise the earlier value stays.
                    String hostUid = StringsKt.isBlank(specUid) ? liveConfig.getHostUid() : specUid;
                    String appId = liveConfig.getAppId();
                    if (hostUid != null && !StringsKt.isBlank(hostUid)) {
                        metricsRuntime.userId = hostUid;
                    }
                    if (appId != null && !StringsKt.isBlank(appId)) {
                        metricsRuntime.merchantId = appId;
                    }
                    if (metricsRuntime.config.getDebuggable()) {
                        SdkLog.info("Metrics", "identify user_id=" + metricsRuntime.userId + " merchant_id=" + metricsRuntime.merchantId);
                    }
                    // The smoke test event depends on the LiveConfig flag, not on the metrics
                    // config flag checked above.
                    if (liveConfig.getDebuggable()) {
                        SdkRuntime.metrics().track("_sdk_smoke_test", MapsKt.mapOf(
                                new Pair("mode", "builtin"),
                                new Pair("fileUpload", Boolean.TRUE),
                                new Pair("apiBase", SdkRuntime.api().endpoint.baseUrl)));
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                long accountSeq = this.expectedId;
                Lattice lattice = (Lattice) this.target;
                // The check is strictly greater: with lattice.accountSeq at 5, a task carrying 5
                // is ignored, while one carrying 6 is applied and becomes the new mark.
                if (accountSeq > lattice.accountSeq) {
                    lattice.accountSeq = accountSeq;
                    Lattice.applyAccountUpdate(lattice, (AccountUpdate) this.action);
                }
                return Unit.INSTANCE;
            }
            case 2:
                // The callback runs only if the lattice's callbackEpoch has not moved since the
                // task was made.
                if (this.expectedId == ((Lattice) this.target).callbackEpoch) {
                    ((Function0) this.action).invoke();
                }
                return Unit.INSTANCE;
            default: {
                long roomSeq = this.expectedId;
                Lattice lattice = (Lattice) this.target;
                if (roomSeq > lattice.roomSeq) {
                    // The sequence is recorded before the blank check, so a blank room still uses
                    // up its number and blocks older switches.
                    lattice.roomSeq = roomSeq;
                    String room = (String) this.action;
                    if (!StringsKt.isBlank(room)) {
                        boolean alreadyJoining = false;
                        // Asking again for the room that is already wanted changes nothing,
                        // provided a join is under way or done and no rejoin is needed.
                        if (room.equals(lattice.desiredRoom) && !lattice.needsRejoin()) {
                            LatticeState latticeState = lattice.state;
                            if (latticeState == LatticeState.JOINING || latticeState == LatticeState.JOINED) {
                                alreadyJoining = true;
                            }
                        }
                        if (!alreadyJoining) {
                            // The old room names are read before joinedRoom is cleared, so the
                            // right room can be left below.
                            String joinedRoom = lattice.joinedRoom;
                            String joiningRoom = lattice.joiningRoom;
                            lattice.desiredRoom = room;
                            lattice.joinedRoom = null;
                            lattice.roomEpoch++;
                            lattice.retryCount = 0;
                            lattice.cancelRetry();
                            lattice.joinEpoch++;
                            lattice.joinConfirmed = false;
                            // Only one room is left: the in-progress join if it names another
                            // room, otherwise the joined room if that differs.
                            if (joiningRoom != null && !joiningRoom.equals(room)) {
                                lattice.leaveRoom(joiningRoom);
                            } else if (joinedRoom != null && !joinedRoom.equals(room)) {
                                lattice.leaveRoom(joinedRoom);
                            }
                            // Without an account the join waits, and the join request is sent now
                            // only if the lattice is started and connected.
                            lattice.state = lattice.account == null ? LatticeState.WAITING_FOR_ACCOUNT : LatticeState.JOINING;
                            lattice.notifyState();
                            if (lattice.started && lattice.connectionState == ConnectionState.CONNECTED) {
                                lattice.sendJoin();
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
