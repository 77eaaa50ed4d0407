/*
 * A mutable reference, so the sink can be swapped without replacing the holder.
 */
package relay;

import sink.Sink;

/** Holds the sink events are relayed to. */
public final class SinkHolder {
    public Sink sink;

    public SinkHolder(Sink sink) {
        this.sink = sink;
    }
}
