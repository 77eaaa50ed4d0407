package app.live.runtime;

import chat.ChatSession;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Suspension frame for SdkRuntime.leaveRoom; its fields keep that call's locals across suspension
 * points.
 */
public final class LeaveRoomContinuation extends ContinuationImpl {
    public Object result;
    public int labelBits;
    public RuntimeOwner owner;
    public kotlinx.coroutines.sync.Mutex lock;
    public long roomId;
    public long resumeToken;
    public ChatSession room;

    public LeaveRoomContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit of labelBits marks a resumed call, so leaveRoom reads its state from this
        // frame instead of the placeholder arguments.
        this.labelBits |= Integer.MIN_VALUE;
        SdkRuntime runtime = SdkRuntime.INSTANCE;
        return SdkRuntime.leaveRoom(null, null, 0L, this);
    }
}
