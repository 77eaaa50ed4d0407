package app.live.runtime;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import chat.ChatSession;
import chat.Lattice;
import chat.LatticeTask;
import kotlin.jvm.internal.Intrinsics;
import log.SdkLog;
import net.NetworkRef;

/**
 * Bound to one session id; every callback returns at once after another session becomes active.
 */
public final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {
    public final long roomId;

    public NetworkMonitorCallback(long roomId) {
        this.roomId = roomId;
    }

    @Override
    public final void onAvailable(Network network) {
        if (this.roomId != SdkRuntime.activeSessionId.get()) {
            return;
        }
        NetworkRef networkRef = SdkRuntime.defaultNetwork;
        boolean changed = false;
        // The network is swapped under the NetworkRef lock, and the "available" event fires only
        // on a real change. A repeat callback for the same network does not emit it again.
        synchronized (networkRef) {
            if (!Intrinsics.areEqual(networkRef.network, network)) {
                networkRef.network = network;
                changed = true;
            }
        }
        if (changed) {
            SdkRuntime.onNetworkEvent("available");
        }
        SessionRegistry sessions = SdkRuntime.sessions;
        EntryHolder entryHolder = (EntryHolder) sessions.entry(this.roomId);
        if (entryHolder != null) {
            SdkRuntime service = SdkRuntime.INSTANCE;
            RoomEntry entry = entryHolder.entry;
            if (entry != null) {
                SdkRuntime.refreshEntry(entry, true);
            }
        }
        long id = this.roomId;
        boolean flush;
        synchronized (sessions) {
            // flushRequested is read under the registry lock together with sessionId, so a flush
            // never runs for a replaced session.
            flush = id == sessions.sessionId && sessions.flushRequested;
        }
        if (flush) {
            SdkRuntime.flushPending();
        }
        ChatSession chatSession = (ChatSession) sessions.chatSession(this.roomId);
        if (sessions.needsReconnect(this.roomId) && chatSession != null) {
            SdkRuntime runtime = SdkRuntime.INSTANCE;
            long reconnectId = this.roomId;
            RuntimeOwner owner = SdkRuntime.currentOwner;
            // With no owner this returns early, which also skips posting the lattice task below.
            if (owner == null) {
                return;
            }
            SdkRuntime.reconnectChat(reconnectId, owner, chatSession, true);
        }
        if (chatSession != null) {
            Lattice lattice = chatSession.lattice;
            lattice.post(new LatticeTask(lattice, 3));
        }
        SdkRuntime runtime2 = SdkRuntime.INSTANCE;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        if (this.roomId != SdkRuntime.activeSessionId.get()) {
            return;
        }
        NetworkRef networkRef = SdkRuntime.defaultNetwork;
        boolean isDefault;
        synchronized (networkRef) {
            isDefault = Intrinsics.areEqual(networkRef.network, network);
        }
        // Only the tracked default network matters; until it has both capabilities, HTTP stays
        // paused.
        if (isDefault) {
            // 12 = NET_CAPABILITY_INTERNET, 16 = NET_CAPABILITY_VALIDATED
            if (!networkCapabilities.hasCapability(12) || !networkCapabilities.hasCapability(16)) {
                return;
            }
            SdkRuntime service = SdkRuntime.INSTANCE;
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
        if (this.roomId != SdkRuntime.activeSessionId.get()) {
            return;
        }
        NetworkRef networkRef = SdkRuntime.defaultNetwork;
        synchronized (networkRef) {
            // Losing a network other than the tracked default is ignored; only the tracked one is
            // cleared and reported.
            if (!Intrinsics.areEqual(networkRef.network, network)) {
                return;
            }
            networkRef.network = null;
        }
        SdkRuntime.onNetworkEvent("lost");
    }
}
