/*
 * enterRoom sets ENTERED when its readiness check returns true, otherwise NOT_READY.
 */
package app.live.runtime;

/** Where enterRoom stands with an entry. */
public enum EntryStatus {
    NOT_READY, PENDING, ENTERED
}
