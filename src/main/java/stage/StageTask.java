/*
 * A stage runnable: only kind 0 does anything, clearing the room on whatever thread runs it, and
 * every other kind does nothing.
 */
package stage;

/** A stage task; kind 0 resets the stage (no room shown). */
public final class StageTask implements Runnable {
    public final StageController stage;
    public final int kind;

    public StageTask(StageController stage, int kind) {
        this.stage = stage;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) stage.room = null;
    }
}
