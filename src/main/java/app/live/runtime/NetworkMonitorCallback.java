/*
 * Tracks the default network for one session and reacts to Android connectivity changes. Every
 * callback first compares its sessionId with SdkRuntime.activeSessionId, so a callback left over
 * from an earlier session does nothing. The tracked network lives in the shared
 * SdkRuntime.defaultNetwork and is read and written only while holding its lock. onAvailable and
 * onLost report transitions through onNetworkEvent, while onCapabilitiesChanged resumes HTTP
 * requests once the tracked network is validated.
 */
package app.live.runtime;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import chat.ChatSession;
import chat.Lattice;
import chat.LatticeTask;
import java.util.Objects;
import log.SdkLog;
import net.NetworkRef;

public final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {
    public final long sessionId;

    public NetworkMonitorCallback(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public final void onAvailable(Network network) {
        if (this.sessionId != SdkRuntime.activeSessionId.get()) {
            return;
        }
        NetworkRef networkRef = SdkRuntime.defaultNetwork;
        // The event is reported outside the lock and only when the stored network actually
        // changed, so a repeated onAvailable for the same network stays silent.
        boolean changed = false;
        synchronized (networkRef) {
            if (!Objects.equals(networkRef.network, network)) {
                networkRef.network = network;
                changed = true;
            }
        }
        if (changed) {
            SdkRuntime.onNetworkEvent("available");
        }
        SessionRegistry sessions = SdkRuntime.sessions;
        EntryHolder entryHolder = sessions.entry(this.sessionId);
        if (entryHolder != null) {
            RoomEntry entry = entryHolder.entry;
            if (entry != null) {
                SdkRuntime.refreshEntry(entry, true);
            }
        }
        boolean flush;
        synchronized (sessions) {
            // Read under the registry lock so the session check and the flag are seen together.
            flush = this.sessionId == sessions.sessionId && sessions.flushRequested;
        }
        if (flush) {
            SdkRuntime.flushPending();
        }
        ChatSession chatSession = sessions.chatSession(this.sessionId);
        if (sessions.needsReconnect(this.sessionId) && chatSession != null) {
            RuntimeOwner owner = SdkRuntime.currentOwner;
            // Without an owner the method returns here, which also skips the lattice task below.
            if (owner == null) {
                return;
            }
            SdkRuntime.reconnectChat(this.sessionId, owner, chatSession, true);
        }
        if (chatSession != null) {
            Lattice lattice = chatSession.lattice;
            lattice.post(new LatticeTask(lattice, 3));
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        if (this.sessionId != SdkRuntime.activeSessionId.get()) {
            return;
        }
        NetworkRef networkRef = SdkRuntime.defaultNetwork;
        boolean isDefault;
        synchronized (networkRef) {
            // Capability changes for any network other than the tracked default are ignored.
            isDefault = Objects.equals(networkRef.network, network);
        }
        if (isDefault) {
            if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return;
            }
            // Requests resume only when networkState.reopen() returns true.
            if (!SdkRuntime.networkState.reopen()) {
                return;
            }
            SdkLog.info("SdkRuntime", "default network validated; HTTP requests resumed");
            SdkRuntime.resumeRequests(SdkRuntime.api());
        }
    }

    @Override
    public final void onLost(Network network) {
        if (this.sessionId != SdkRuntime.activeSessionId.get()) {
            return;
        }
        NetworkRef networkRef = SdkRuntime.defaultNetwork;
        synchronized (networkRef) {
            // A lost network that is not the tracked default leaves the stored value alone and
            // reports nothing.
            if (!Objects.equals(networkRef.network, network)) {
                return;
            }
            networkRef.network = null;
        }
        SdkRuntime.onNetworkEvent("lost");
    }
}
