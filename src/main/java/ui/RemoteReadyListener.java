/*
 * A single-method callback keyed by an int request id, so it can be written as a lambda.
 */
package ui;

/** Told when the remote video of a request is ready to show. */
public interface RemoteReadyListener {
    void invoke(int requestId);
}
