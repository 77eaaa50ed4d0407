/*
 * Tracks one chat session's rooms: desiredRoom is the room wanted, joiningRoom the one a join
 * request is out for, and joinedRoom the one the service confirmed. sendJoin requests desiredRoom
 * and, on success, accepts the answer only if desiredRoom has not changed since, so a late reply
 * for an old room is ignored. Connection calls the chat client singleton, and post runs work on
 * one daemon thread in order.
 */
package chat;

import io.agora.chat.CallBack;
import io.agora.chat.ChatClient;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import log.SdkLog;

/** The chat room state of a session: which room is wanted, joining and joined, and its account. */
public final class Lattice {
    public long accountSeq, callbackEpoch, roomSeq, roomEpoch, joinEpoch;
    public int retryCount;
    public String desiredRoom, joinedRoom, joiningRoom;
    public LatticeState state = LatticeState.NONE;
    public boolean joinConfirmed, started, closed;
    public LatticeAccount account;
    public ConnectionState connectionState = ConnectionState.DISCONNECTED;
    public final Connection connection = new Connection();
    public Function1<LatticeState, Unit> stateListener;
    public Future<?> retry;
    /**
     * A daemon thread, so this executor never keeps the JVM alive; a single thread serializes
     * every posted task.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "lattice");
        thread.setDaemon(true);
        return thread;
    });

    public static void applyAccountUpdate(Lattice lattice, AccountUpdate update) {
        lattice.account = update.account;
    }

    public boolean needsRejoin() {
        // Example: joinedRoom "a" with desiredRoom "b" is true even when confirmed; both null and
        // confirmed is false, since Objects.equals accepts nulls.
        return !joinConfirmed || !Objects.equals(joinedRoom, desiredRoom);
    }

    public void cancelRetry() {
        // cancel(false) lets a retry that is already running finish; only one not yet started is
        // dropped.
        if (retry != null) retry.cancel(false);
        retry = null;
    }

    public void leaveRoom(String room) {
        connection.leaveRoom(room);
        // room must be non-null. The leave is sent even when neither field matches it.
        if (room.equals(joiningRoom)) joiningRoom = null;
        if (room.equals(joinedRoom)) joinedRoom = null;
    }

    public void notifyState() {
        if (stateListener != null) stateListener.invoke(state);
    }

    public void sendJoin() {
        // desiredRoom must be set before calling; capturing it here lets the callback tell whether
        // the wanted room changed meanwhile.
        String room = desiredRoom;
        joiningRoom = room;
        connection.joinRoom(room, new CallBack() {
            @Override
            public void onSuccess() {
                if (!room.equals(desiredRoom)) return;
                state = LatticeState.JOINED;
                joinedRoom = room;
                joiningRoom = null;
                joinConfirmed = true;
                notifyState();
            }

            @Override
            public void onError(int code, String error) {
                // A failed join is only logged: joiningRoom stays set and state is unchanged.
                ChatSession.logError("join " + room + " failed: " + code + " " + error, null);
            }
        });
    }

    public void dropAccount(LatticeAccount dropped, int reason) {
        SdkLog.info("Lattice", "account dropped, reason " + reason);
        // Leaves only when the dropped account had a home room.
        if (dropped.homeRoom != null) leaveRoom(dropped.homeRoom);
    }

    /** Runs tasks one at a time, in the order posted. */
    public void post(Runnable task) {
        executor.execute(task);
    }

    /** Joins and leaves rooms on the chat service. */
    public static final class Connection {
        public void joinRoom(String room) {
            // Default callback for joins whose success needs no handling; errors are logged the
            // same way as in sendJoin.
            joinRoom(room, new CallBack() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(int code, String error) {
                    ChatSession.logError("join " + room + " failed: " + code + " " + error, null);
                }
            });
        }

        public void joinRoom(String room, CallBack callback) {
            ChatClient.getInstance().chatroomManager().joinChatRoom(room, callback);
        }

        public void leaveRoom(String room) {
            ChatClient.getInstance().chatroomManager().leaveChatRoom(room);
        }
    }
}
