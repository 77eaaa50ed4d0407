/*
 * A mutable value holding the four fields that JoinSpec.matches compares, in the same order that
 * method takes them.
 */
package config;

/** The room a caller wants to be in, as who. */
public final class RoomTarget {
    public String role, roomId, userId, token;

    public RoomTarget(String role, String roomId, String userId, String token) {
        this.role = role;
        this.roomId = roomId;
        this.userId = userId;
        this.token = token;
    }
}
