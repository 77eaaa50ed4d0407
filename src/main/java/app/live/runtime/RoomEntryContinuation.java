/*
 * Suspension frame for SdkRuntime.enterRoom that keeps the entry, the lock, the status and the
 * pending holder between suspensions. On resumption it sets the sign bit of labelBits and
 * re-enters enterRoom on the same owner with this frame.
 */
package app.live.runtime;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class RoomEntryContinuation extends ContinuationImpl {
    public final SdkRuntime owner;
    public RoomEntry entry;
    public Object result;
    public int labelBits;
    public Mutex lock;
    public EntryStatus state;
    public EntryHolder pending;

    public RoomEntryContinuation(SdkRuntime owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return this.owner.enterRoom(null, this);
    }
}
