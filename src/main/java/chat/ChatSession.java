/*
 * Gives each session a fresh lattice and routes chat errors to the warning log under a fixed tag.
 */
package chat;

import log.SdkLog;

/** A chat session: the lattice that tracks its room. */
public class ChatSession {
    public Lattice lattice = new Lattice();

    public static void logError(String message, Throwable error) {
        SdkLog.warn("ChatSession", message, error);
    }
}
