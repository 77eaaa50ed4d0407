/*
 * Extends the chat session with the identity, listeners and pending messages of one runtime
 * generation. debugLogging is static, so setting it affects every instance at once.
 */
package im;

import android.content.Context;
import chat.ChatSession;
import java.util.ArrayList;
import java.util.List;

/** The IM manager of a runtime generation: the chat session and its user, listeners and queue. */
public final class ImManager extends ChatSession {
    public static boolean debugLogging;
    public final Context context;
    public String userId, token, conversationId;
    public Object messageListener;
    public final List<Object> listeners = new ArrayList<>();
    public final List<Object> pendingMessages = new ArrayList<>();

    public ImManager(Context context) {
        this.context = context;
    }
}
