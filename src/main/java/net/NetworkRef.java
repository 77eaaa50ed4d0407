/*
 * A mutable holder for the tracked network; network may be null.
 */
package net;

import android.net.Network;

/** The default network the runtime tracks; read and swapped under its own lock. */
public class NetworkRef {
    public Network network;

    public NetworkRef(Network network) {
        this.network = network;
    }
}
