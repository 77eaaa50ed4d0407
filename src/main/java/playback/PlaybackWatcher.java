/*
 * Tracks one playback until finish settles it.
 */
package playback;

import android.os.Handler;
import app.live.runtime.PlaybackResultCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Tries to play until it works: player gets a callback that says whether this attempt played. */
public final class PlaybackWatcher {
    public Handler handler;
    public Function1<Function1<Boolean, Unit>, Unit> player;
    /**
     * Callers advance this, not this class; PlaybackRetry compares its own attempt against it.
     */
    public int attempt;
    public boolean settled;
    /**
     * Null until finish is called, then tells whether the watcher settled by timing out.
     */
    public Boolean timedOut;

    public PlaybackWatcher(Handler handler, Function1<Function1<Boolean, Unit>, Unit> player) {
        this.handler = handler;
        this.player = player;
    }

    @SuppressWarnings("unchecked")
    public void play(int attempt) {
        // Passes the given attempt rather than the field, so the callback reports on the attempt
        // it was made for.
        player.invoke(new PlaybackResultCallback(attempt, this));
    }

    public void finish(boolean timedOut) {
        // Once the watcher is settled, queued retries skip playing.
        settled = true;
        this.timedOut = timedOut;
    }
}
