package relay;

/** Holds the sink events are relayed to. */
public final class SinkHolder {
    public Object sink;

    public SinkHolder(Object sink) {
        this.sink = sink;
    }
}
