/*
 * Turns a Boolean playback result into one of two actions chosen by kind. Kind 0 replies to a
 * ResultCallback with the played flag and the count, and kind 1 drives the retry loop of a
 * PlaybackWatcher. Checked JSON exceptions pass through rethrow unchanged.
 */
package app.live.runtime;

import android.os.Handler;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import playback.PlaybackRetry;
import playback.PlaybackWatcher;
import ui.ResultCallback;

public final class PlaybackResultCallback extends Lambda implements Function1 {
    public final int kind;
    public final Object target;
    public final int count;

    /**
     * Here count is the attempt number that this result must match.
     */
    public PlaybackResultCallback(int count, PlaybackWatcher watcher) {
        super(1);
        this.kind = 1;
        this.count = count;
        this.target = watcher;
    }

    public PlaybackResultCallback(ResultCallback resultCallback, int count) {
        super(1);
        this.kind = 0;
        this.target = resultCallback;
        this.count = count;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    boolean played = ((Boolean) obj).booleanValue();
                    ((ResultCallback) this.target).reply(0, "success", new JSONObject().put("played", played).put("count", this.count));
                    return Unit.INSTANCE;
                }
                default: {
                    boolean played = ((Boolean) obj).booleanValue();
                    PlaybackWatcher watcher = (PlaybackWatcher) this.target;
                    Handler handler = watcher.handler;
                    int attempt = watcher.attempt;
                    int expected = this.count;
                    // The result counts only if it belongs to the watcher's current attempt and
                    // the watcher is not yet settled; with attempt 3 and count 2 it is dropped.
                    if (expected == attempt && !watcher.settled) {
                        if (played) {
                            watcher.settled = true;
                            // Passing null clears every pending callback on the handler, including
                            // queued retries, before finishing.
                            handler.removeCallbacksAndMessages(null);
                            watcher.finish(false);
                        } else {
                            // A miss retries the same attempt after 250 ms.
                            handler.postDelayed(new PlaybackRetry(watcher, expected), 250L);
                        }
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions (JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
