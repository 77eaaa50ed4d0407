/*
 * Holds a lattice's chat account as nothing more than the mutable name of its home room.
 */
package chat;

/** The chat account of a lattice and the room it lives in. */
public final class LatticeAccount {
    public String homeRoom;

    public LatticeAccount(String homeRoom) {
        this.homeRoom = homeRoom;
    }
}
