// Stand-in for the chat service SDK (io.agora.chat), which no registry serves here.
package io.agora.chat;

/** The outcome of a chat service call. */
public interface CallBack {
    void onSuccess();

    void onError(int code, String error);
}
