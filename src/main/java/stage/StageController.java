/*
 * Holds the stage's room and the handler its changes are made on; a null room means none is shown.
 */
package stage;

import android.os.Handler;

/** The stage: the room it shows, changed on its handler. */
public final class StageController {
    public final Handler handler;
    public String room;

    public StageController(Handler handler) {
        this.handler = handler;
    }
}
