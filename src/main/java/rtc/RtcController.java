/*
 * Keeps one runtime's RTC state as plain fields changed by release, attach and request calls, and
 * traces each step through the optional logger. Attaching a feed or remote view records the view
 * and request id and completes any pending reattach. release only clears flags and the room,
 * keeping the container, the views and the engine reference.
 */
package rtc;

import android.content.Context;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import ui.RemoteReadyListener;

/** The one RTC object of a runtime: room, views and attach state (no engine is created here). */
public final class RtcController {
    public final Context context;
    /**
     * All false until set; release turns attached, engineReady and previewing off but leaves the
     * reattach flags and engineReuse as they are.
     */
    public boolean engineReuse, released, attached, engineReady, previewing, reattachPending, reattachDone;
    public Function1<String, Unit> rtcLogger;
    public String roomName;
    public ViewGroup container;
    public View surfaceHost;
    public TextureView feedView;
    public int requestId;
    public Object engine;
    public RemoteReadyListener onRemoteReady;
    public final VideoBinder videoBinder = new VideoBinder();

    public RtcController(Context context) {
        this.context = context;
    }

    public void release() {
        released = true;
        attached = false;
        engineReady = false;
        previewing = false;
        roomName = null;
    }

    /** Runs the task now, so tasks run in the order they are enqueued. */
    public void enqueue(Runnable task) {
        // Runs on the caller's thread before returning, so a task enqueued from inside another
        // task runs before the outer task continues.
        task.run();
    }

    public void trace(String message) {
        // Without a logger, tracing does nothing.
        if (rtcLogger != null) rtcLogger.invoke(message);
    }

    public void requestRemote(int requestId, boolean force) {
        this.requestId = requestId;
        // force changes only the trace line; for example, request 7 with force traces
        // RTC_REQUEST_REMOTE 7 force.
        trace("RTC_REQUEST_REMOTE " + requestId + (force ? " force" : ""));
    }

    public void refreshLayout() {
        if (surfaceHost != null) surfaceHost.requestLayout();
    }

    public boolean isVisible() {
        // False when there is no host view, or when it is detached or not VISIBLE, so INVISIBLE
        // and GONE both count as hidden.
        return surfaceHost != null && surfaceHost.isAttachedToWindow() && surfaceHost.getVisibility() == View.VISIBLE;
    }

    public void bindPreview(TextureView view) {
        // Records the view without marking RTC as attached or changing the request id.
        feedView = view;
    }

    public void attachFeed(TextureView view, int requestId) {
        attach(view, requestId, "RTC_ATTACH_FEED ");
    }

    public void attachRemote(TextureView view, int requestId) {
        attach(view, requestId, "RTC_ATTACH_REMOTE ");
    }

    private void attach(TextureView view, int requestId, String event) {
        feedView = view;
        this.requestId = requestId;
        attached = true;
        reattachPending = false;
        // An attach always ends a pending reattach and marks it done.
        reattachDone = true;
        trace(event + requestId);
    }

    /** Binds a room's video to a view; a room is needed. */
    public static final class VideoBinder {
        public String room;
        public TextureView view;
        public boolean mirror;

        public boolean bind(String room, TextureView view, boolean mirror) {
            // A null or empty room returns false and keeps the previous binding.
            if (room == null || room.isEmpty()) return false;
            this.room = room;
            this.view = view;
            this.mirror = mirror;
            return true;
        }
    }
}
