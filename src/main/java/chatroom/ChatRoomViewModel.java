/*
 * Records the latest room join result; joinResult stays null until the first result arrives.
 */
package chatroom;

/** The chat room screen's state: the last join result code (0 = joined). */
public class ChatRoomViewModel {
    public Integer joinResult;

    public void onJoinResult(int code) {
        joinResult = code;
    }
}
