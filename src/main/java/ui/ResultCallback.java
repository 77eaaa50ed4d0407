/*
 * A single-method reply sink; the code is a boxed Integer, so both it and data may be null.
 */
package ui;

import org.json.JSONObject;

/** Takes the reply to a caller's request: a code, a message and optional data. */
public interface ResultCallback {
    void reply(Integer code, String message, JSONObject data);
}
