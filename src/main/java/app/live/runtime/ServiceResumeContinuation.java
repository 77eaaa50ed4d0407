package app.live.runtime;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Suspension frame for resumeService, holding the room id and session across suspension.
 */
public final class ServiceResumeContinuation extends ContinuationImpl {
    public final SdkRuntime service;
    public Object result;
    public int labelBits;
    public long roomId;
    public kotlinx.coroutines.Job session;

    public ServiceResumeContinuation(SdkRuntime service, ContinuationImpl completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks a resumption, so resumeService uses this frame and ignores the null
        // and 0 arguments.
        this.labelBits |= Integer.MIN_VALUE;
        return this.service.resumeService(null, null, 0L, this);
    }
}
