// Stand-in for the chat service SDK (io.agora.chat), which no registry serves here: rooms are
// joined and left in memory.
package io.agora.chat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Joins and leaves chat rooms in memory; a blank room id fails to join. */
public final class ChatRoomManager {
    public final Set<String> joinedRooms = ConcurrentHashMap.newKeySet();

    /**
     * The stub calls back synchronously, while the chat SDK joins asynchronously over the network.
     */
    public void joinChatRoom(String roomId, CallBack callback) {
        if (roomId == null || roomId.isBlank()) {
            callback.onError(400, "invalid room id");
            return;
        }
        joinedRooms.add(roomId);
        callback.onSuccess();
    }

    public void leaveChatRoom(String roomId) {
        if (roomId != null) joinedRooms.remove(roomId);
    }
}
