/*
 * Defines a queued runnable that, for kind 3 only, resends a lattice's join after checking the
 * lattice's state at run time. Every other kind does nothing.
 */
package chat;

/** A lattice task; kind 3 resends the join when the lattice is live and not in its desired room. */
public final class LatticeTask implements Runnable {
    public final Lattice lattice;
    public final int kind;

    public LatticeTask(Lattice lattice, int kind) {
        this.lattice = lattice;
        this.kind = kind;
    }

    @Override
    public void run() {
        Lattice l = lattice;
        // All five checks read the lattice when the task runs, not when it was queued, so a
        // lattice closed or disconnected in between sends nothing.
        if (kind == 3 && l.started && !l.closed && l.connectionState == ConnectionState.CONNECTED
                && l.desiredRoom != null && l.needsRejoin()) {
            l.sendJoin();
        }
    }
}
