/*
 * An immutable pair of an event name and untyped data, as passed to Sink.accept.
 */
package event;

/** A named event with its data. */
public final class Event {
    public final String name;
    public final Object data;

    public Event(String name, Object data) {
        this.name = name;
        this.data = data;
    }
}
