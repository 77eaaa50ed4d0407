/*
 * Carries a room entry and an owner across suspensions of resumeSession. Each resumption stores
 * the result, sets the sign bit of labelBits and re-enters resumeSession on runtime with this
 * frame, passing null or zero for every other argument.
 */
package app.live.runtime;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Suspension frame for resumeSession; runtime is the instance the call resumes on.
 */
public final class SessionResumeContinuation extends ContinuationImpl {
    public RoomEntry entry;
    public Object result;
    public int labelBits;
    public SdkRuntime owner;
    public final SdkRuntime runtime;

    public SessionResumeContinuation(SdkRuntime runtime, ContinuationImpl completion) {
        super(completion);
        this.runtime = runtime;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return this.runtime.resumeSession(null, null, null, null, 0, null, null, this);
    }
}
