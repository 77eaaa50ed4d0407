// Stand-in for the chat service SDK (io.agora.chat), which no registry serves here: rooms are
// joined and left in memory.
package io.agora.chat;

/** The chat service client: one instance with one room manager. */
public final class ChatClient {
    private static final ChatClient INSTANCE = new ChatClient();
    private final ChatRoomManager manager = new ChatRoomManager();

    public static ChatClient getInstance() {
        return INSTANCE;
    }

    public ChatRoomManager chatroomManager() {
        return manager;
    }
}
