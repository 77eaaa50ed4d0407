/*
 * A mutable box around the room entry that enterRoom records as the registry's pending request.
 */
package app.live.runtime;

/** The room entry a session waits to enter. */
public final class EntryHolder {
    public RoomEntry entry;

    public EntryHolder(RoomEntry entry) {
        this.entry = entry;
    }
}
