/*
 * One-method interface, so callers can pass a lambda that takes the fragment.
 */
package bridge;

import com.zb.live.sdk.LiveContainerFragment;

/** A callback the caller hands in, run against a live container fragment. */
public interface CallbackSink {
    void onFragment(LiveContainerFragment fragment);
}
