/*
 * A Runnable that is meant to be posted and run later, when it hands its fragment to the sink. It
 * checks isAdded at run time rather than at construction, so a fragment removed in the meantime is
 * skipped silently.
 */
package ui;

import bridge.CallbackSink;
import com.zb.live.sdk.LiveContainerFragment;

/** Runs a callback against a fragment, only while the fragment is added. */
public final class FragmentPostTask implements Runnable {
    public final LiveContainerFragment fragment;
    public final CallbackSink sink;

    public FragmentPostTask(LiveContainerFragment fragment, CallbackSink sink) {
        this.fragment = fragment;
        this.sink = sink;
    }

    @Override
    public void run() {
        if (fragment.isAdded()) sink.onFragment(fragment);
    }
}
