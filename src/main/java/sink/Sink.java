/*
 * The receiver a SinkHolder points at, called once per event.
 */
package sink;

import event.Event;

/** Takes events. */
public interface Sink {
    void accept(Event event);
}
