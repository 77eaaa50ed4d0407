/*
 * Turns a Boolean outcome into a reply on a ResultCallback: code 0 with "success" on true, and -1
 * with an error string on false. Kind 0 reports room entry with no payload, and any other kind
 * reports a presentation result and adds an accepted field.
 */
package app.live.runtime;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import ui.ResultCallback;

public final class PresentationResultCallback extends Lambda implements Function1 {
    public final int kind;
    public final ResultCallback resultSink;

    public PresentationResultCallback(ResultCallback resultSink, int kind) {
        super(1);
        this.kind = kind;
        this.resultSink = resultSink;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    boolean entered = ((Boolean) obj).booleanValue();
                    // False here means entry was cancelled, so the reply carries
                    // "room_entry_cancelled" and null data.
                    this.resultSink.reply(entered ? 0 : -1, entered ? "success" : "room_entry_cancelled", null);
                    return Unit.INSTANCE;
                }
                default: {
                    boolean accepted = ((Boolean) obj).booleanValue();
                    // The payload is sent for both outcomes, for example {"accepted":false} with
                    // code -1.
                    this.resultSink.reply(accepted ? 0 : -1, accepted ? "success" : "presentation_failed", new JSONObject().put("accepted", accepted));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions (JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
