/*
 * A delayed retry bound to one playback attempt.
 */
package playback;

/** Plays again for an attempt, unless the watcher settled or moved on to another attempt. */
public final class PlaybackRetry implements Runnable {
    public final PlaybackWatcher watcher;
    public final int attempt;

    public PlaybackRetry(PlaybackWatcher watcher, int attempt) {
        this.watcher = watcher;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        // For example, a retry posted for attempt 2 while the watcher is at attempt 3 does
        // nothing, and so does any retry after finish.
        if (!watcher.settled && attempt == watcher.attempt) watcher.play(attempt);
    }
}
