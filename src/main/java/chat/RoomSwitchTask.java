/*
 * Starts a room join for the given room through a kind-3 RoomJoinLambda.
 */
package chat;

import app.live.runtime.RoomJoinLambda;

/** Asks the lattice for a room under the next room sequence number. */
public final class RoomSwitchTask implements Runnable {
    public final String room;
    public final Lattice lattice;

    public RoomSwitchTask(String room, Lattice lattice) {
        this.room = room;
        this.lattice = lattice;
    }

    @Override
    public void run() {
        // The sequence is read when the task runs, so roomSeq 4 gives 5; this task does not store
        // the new value back.
        new RoomJoinLambda(3, lattice.roomSeq + 1, lattice, room).invoke();
    }
}
