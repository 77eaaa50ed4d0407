/*
 * Funnels both outcomes of a chat room join into the view model's single onJoinResult; the error
 * message text is dropped and only the code passes on.
 */
package callback;

import chatroom.ChatRoomViewModel;
import io.agora.chat.CallBack;

/** Hands a chat room join's outcome to the view model: 0 on success, else the error code. */
public final class ChatCallback implements CallBack {
    public final int kind;
    public final ChatRoomViewModel viewModel;

    public ChatCallback(int kind, ChatRoomViewModel viewModel) {
        this.kind = kind;
        this.viewModel = viewModel;
    }

    @Override
    public void onSuccess() {
        viewModel.onJoinResult(0);
    }

    @Override
    public void onError(int code, String error) {
        viewModel.onJoinResult(code);
    }
}
