/*
 * Holds the state that SdkRuntime.leaveRoom keeps between suspensions: the owner, the lock, the
 * session id, the attempt number and the chat session. On resumption, invokeSuspend sets the sign
 * bit of labelBits and calls leaveRoom again with this frame.
 */
package app.live.runtime;

import chat.ChatSession;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class LeaveRoomContinuation extends ContinuationImpl {
    public Object result;
    public int labelBits;
    public RuntimeOwner owner;
    public Mutex lock;
    public long sessionId;
    public long attempt;
    public ChatSession chatSession;

    public LeaveRoomContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return SdkRuntime.leaveRoom(null, null, 0L, this);
    }
}
