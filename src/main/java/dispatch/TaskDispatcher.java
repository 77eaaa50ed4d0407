/*
 * Forwards each task to its lattice's post, so the lattice decides the thread and the order tasks
 * run in.
 */
package dispatch;

import chat.Lattice;

/** Runs tasks on a lattice's queue. */
public final class TaskDispatcher {
    public final Lattice lattice;

    public TaskDispatcher(Lattice lattice) {
        this.lattice = lattice;
    }

    public void submit(Runnable task) {
        lattice.post(task);
    }
}
