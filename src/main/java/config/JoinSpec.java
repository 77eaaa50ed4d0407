/*
 * Holds the parameters a room was joined with and compares them against a requested target.
 */
package config;

import java.util.Objects;

/** What a room is joined with. */
public final class JoinSpec {
    public String roomId, hostUid, token, role, userId;

    public JoinSpec(String roomId, String hostUid, String token, String role, String userId) {
        this.roomId = roomId;
        this.hostUid = hostUid;
        this.token = token;
        this.role = role;
        this.userId = userId;
    }

    /**
     * Compares role, room, user and token null-safely, so two nulls count as equal, taking them in
     * RoomTarget's field order; hostUid is not part of the match.
     */
    public boolean matches(String role, String roomId, String userId, String token) {
        return Objects.equals(this.role, role) && Objects.equals(this.roomId, roomId)
                && Objects.equals(this.userId, userId) && Objects.equals(this.token, token);
    }
}
