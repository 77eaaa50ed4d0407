/*
 * Boolean checks on a RoomEntry, selected by kind. Kind 0 and any other value require the entry's
 * join spec to have a non-empty roomId, hostUid and token, while kind 1 asks whether the spec
 * matches the entry's role, room, user and token.
 */
package app.live.runtime;

import config.JoinSpec;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RoomReadyCheck extends Lambda implements Function0 {
    public final RoomEntry entry;
    public final int kind;

    public RoomReadyCheck(RoomEntry entry, int kind) {
        super(0);
        this.kind = kind;
        this.entry = entry;
    }

    @Override
    public final Object invoke() {
        boolean ready;
        switch (this.kind) {
            case 0: {
                JoinSpec spec = this.entry.request.spec;
                // Only length is tested, so a value made of spaces counts as present.
                ready = spec.roomId.length() > 0 && spec.hostUid.length() > 0 && spec.token.length() > 0;
                break;
            }
            case 1: {
                ready = entry.request.spec.matches(entry.role, entry.roomId, entry.userId, entry.token);
                break;
            }
            default: {
                JoinSpec spec = this.entry.request.spec;
                ready = spec.roomId.length() > 0 && spec.hostUid.length() > 0 && spec.token.length() > 0;
                break;
            }
        }
        return ready;
    }
}
