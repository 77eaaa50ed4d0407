/*
 * Copies a join spec's role, room, user and token into mutable fields and keeps the spec itself in
 * request. resumeSession overwrites the mutable fields in place, so they can differ from
 * request.spec, which stays as given.
 */
package app.live.runtime;

import config.JoinSpec;

/** A room the runtime is asked to enter: the request's spec and the target it is entered with. */
public final class RoomEntry {
    public final Request request;
    public String role;
    public String roomId;
    public String userId;
    public String token;

    public RoomEntry(JoinSpec spec) {
        this.request = new Request(spec);
        this.role = spec.role;
        this.roomId = spec.roomId;
        this.userId = spec.userId;
        this.token = spec.token;
    }

    public static final class Request {
        public final JoinSpec spec;

        public Request(JoinSpec spec) {
            this.spec = spec;
        }
    }
}
