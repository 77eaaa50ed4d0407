/*
 * Keeps the session id and cleanup job that SdkRuntime.resumeService needs between suspensions.
 * invokeSuspend stores the incoming result, sets the sign bit of labelBits and calls resumeService
 * again on the same instance with this frame, passing null and zero for the other arguments.
 */
package app.live.runtime;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.Job;

/**
 * Suspension frame for resumeService, holding the session id and its cleanup job across suspension.
 */
public final class ServiceResumeContinuation extends ContinuationImpl {
    public final SdkRuntime service;
    public Object result;
    public int labelBits;
    public long sessionId;
    public Job cleanupJob;

    public ServiceResumeContinuation(SdkRuntime service, ContinuationImpl completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return this.service.resumeService(null, null, 0L, this);
    }
}
