package chat;

/** Whether the chat connection is up. */
public enum ConnectionState { CONNECTED, DISCONNECTED }
