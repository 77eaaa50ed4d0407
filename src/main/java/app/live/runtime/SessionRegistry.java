/*
 * Keeps one generation's session state behind this object's monitor. Every method taking an id
 * acts only when it equals sessionId, so a stale id gets null, false or a no-op; SdkRuntime also
 * locks this same object to update several fields together.
 */
package app.live.runtime;

import im.ImManager;
import kotlinx.coroutines.Job;

/** The per-generation session state; the lookups answer only for the current sessionId. */
public final class SessionRegistry {
    public long sessionId;
    public ImManager imManager;
    public boolean active;
    public EntryHolder pendingRequest;
    /**
     * Long.MIN_VALUE until enterRoom stamps the wall-clock time of a request.
     */
    public long requestedAt = Long.MIN_VALUE;
    public Job joinJob;
    public Job releaseJob;
    public Job reconnectJob;
    public Job cleanupJob;
    public boolean released;
    public long joinEpoch;
    public long releaseEpoch;
    public long reconnectEpoch;
    public long cleanupEpoch;
    public long syncEpoch;
    public long callEpoch;
    public boolean flushRequested;
    public long jobEpoch;
    public Job pendingJob;
    public boolean connected;

    public synchronized EntryHolder entry(long id) {
        return id == sessionId ? pendingRequest : null;
    }

    public synchronized ImManager chatSession(long id) {
        return id == sessionId ? imManager : null;
    }

    public synchronized boolean needsReconnect(long id) {
        // True only for the current id with a chat manager installed that is not marked connected.
        return id == sessionId && imManager != null && !connected;
    }

    /**
     * Hands the join job to one caller: the first call for the current id gets it and clears the
     * field, later calls get null.
     */
    public synchronized Job detachJob(long id) {
        if (id != sessionId) {
            return null;
        }
        Job job = joinJob;
        joinJob = null;
        return job;
    }

    public synchronized void setConnected(long id, boolean connected) {
        if (id == sessionId) {
            this.connected = connected;
        }
    }
}
