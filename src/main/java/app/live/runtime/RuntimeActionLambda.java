/*
 * A single Function0 type carrying a set of small deferred actions, chosen by kind and working on
 * target and argument, whose types differ per kind. The actions cover RTC room and spec checks,
 * lattice account and room changes, chat room joins, placing the RTC surface and feed views,
 * fragment and action sheet callbacks, and forwarding an event to a sink. Two convenience
 * constructors fix kinds 6 and 4, and the rest use the general one.
 */
package app.live.runtime;

import android.graphics.Color;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import bridge.CallbackSink;
import callback.ChatCallback;
import chat.AccountUpdate;
import chat.ChatSession;
import chat.Lattice;
import chat.LatticeAccount;
import chat.RoomSwitchTask;
import chatroom.ChatRoomViewModel;

import com.zb.live.sdk.LiveContainerFragment;

import config.JoinSpec;
import config.RoomTarget;
import dispatch.TaskDispatcher;
import event.Event;

import io.agora.chat.ChatClient;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import relay.SinkHolder;
import rtc.RtcController;
import ui.ActionSheet;
import ui.FragmentPostTask;
import ui.RemoteReadyListener;

public final class RuntimeActionLambda extends Lambda implements Function0 {
    public final int kind;
    public final Object target;
    public final Object argument;

    public RuntimeActionLambda(Object target, int kind, Object argument) {
        super(0);
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Fixes kind 6, which joins roomId on behalf of the view model.
     */
    public RuntimeActionLambda(String roomId, ChatSession chatSession, ChatRoomViewModel viewModel) {
        super(0);
        this.kind = 6;
        this.argument = roomId;
        this.target = viewModel;
    }

    public RuntimeActionLambda(Lattice lattice, Function0 action) {
        super(0);
        this.kind = 4;
        this.target = lattice;
        this.argument = action;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Objects.equals treats two nulls as equal, so when there is no RTC room a null
                // argument yields true.
                return Objects.equals(SdkRuntime.rtc().roomName, this.argument);
            case 1: {
                JoinSpec spec = ((RoomEntry) this.target).request.spec;
                RoomTarget roomTarget = (RoomTarget) this.argument;
                return spec.matches(roomTarget.role, roomTarget.roomId, roomTarget.userId, roomTarget.token);
            }
            case 2: {
                Lattice lattice = (Lattice) this.target;
                long accountSeq = lattice.accountSeq;
                // The sequence saturates at Long.MAX_VALUE instead of wrapping, and the update is
                // applied whatever its relation to earlier ones.
                if (accountSeq != Long.MAX_VALUE) {
                    accountSeq++;
                }
                lattice.accountSeq = accountSeq;
                Lattice.applyAccountUpdate(lattice, (AccountUpdate) this.argument);
                return Unit.INSTANCE;
            }
            case 3: {
                Lattice lattice = (Lattice) this.target;
                LatticeAccount account = (LatticeAccount) this.argument;
                // The account is dropped only if it is still the lattice's current one, so a stale
                // task leaves a newer account alone.
                if (Objects.equals(lattice.account, account)) {
                    lattice.account = null;
                    lattice.dropAccount(account, -2);
                }
                return Unit.INSTANCE;
            }
            case 4:
                // A closed lattice swallows the action.
                if (!((Lattice) this.target).closed) {
                    ((Function0) this.argument).invoke();
                }
                return Unit.INSTANCE;
            case 5: {
                TaskDispatcher dispatcher = (TaskDispatcher) this.target;
                String room = (String) this.argument;
                dispatcher.submit(new RoomSwitchTask(room, dispatcher.lattice));
                return Unit.INSTANCE;
            }
            case 6: {
                ChatRoomViewModel chatRoomViewModel = (ChatRoomViewModel) this.target;
                try {
                    ChatClient.getInstance().chatroomManager().joinChatRoom((String) this.argument, new ChatCallback(2, chatRoomViewModel));
                } catch (Throwable th) {
                    ChatSession.logError("joinChatRoom throw", th);
                    chatRoomViewModel.onJoinResult(-1);
                }
                return Unit.INSTANCE;
            }
            case 7: {
                RtcController rtc = (RtcController) this.target;
                ViewGroup containerView = (ViewGroup) this.argument;
                rtc.container = containerView;
                // The surface host is built once and reused. An existing one is first detached
                // from its old parent, because Android lets a view have only one parent and
                // addView would throw otherwise.
                View layoutView = rtc.surfaceHost;
                if (layoutView == null) {
                    FrameLayout layout = new FrameLayout(containerView.getContext());
                    layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    layout.setBackgroundColor(Color.TRANSPARENT);
                    rtc.surfaceHost = layout;
                } else {
                    ViewParent parent = layoutView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(layoutView);
                    }
                }
                // The container is emptied so the surface host becomes its only child.
                containerView.removeAllViews();
                containerView.addView(rtc.surfaceHost);
                return Unit.INSTANCE;
            }
            case 8: {
                if (this.target == null) {
                    return Unit.INSTANCE;
                }
                RtcController controller = (RtcController) this.argument;
                TextureView feedView = (TextureView) this.target;
                // The feed view is stored before the checks, so it is kept even when the method
                // stops early. A requestId of 0 means there is nothing to reattach.
                controller.feedView = feedView;
                int currentRequestId = controller.requestId;
                if (!controller.attached || currentRequestId == 0) {
                    return Unit.INSTANCE;
                }
                String roomName = controller.roomName;
                if (roomName == null) {
                    roomName = "";
                }
                controller.trace("RTC_REATTACH_FEED room=" + roomName + ' ' + feedView.getWidth() + 'x' + feedView.getHeight());
                // Without a ready, previewing engine, the reattach is marked pending and the
                // remote stream is requested again; the listener is told only while the controller
                // is visible.
                if (controller.engine == null || !controller.engineReady || !controller.previewing) {
                    controller.reattachPending = true;
                    controller.reattachDone = false;
                    controller.requestRemote(currentRequestId, true);
                    controller.refreshLayout();
                    if (currentRequestId != 0 && controller.isVisible()) {
                        RemoteReadyListener remoteReadyListener = controller.onRemoteReady;
                        if (remoteReadyListener != null) {
                            remoteReadyListener.invoke(currentRequestId);
                        }
                    }
                } else {
                    controller.bindPreview(feedView);
                    controller.refreshLayout();
                    String room = controller.roomName;
                    // With a room name and a successful bind, the feed shows the remote stream;
                    // otherwise it falls back to attachFeed.
                    if (room == null || !controller.videoBinder.bind(room, feedView, false)) {
                        controller.attachFeed(feedView, currentRequestId);
                    } else {
                        controller.attachRemote(feedView, currentRequestId);
                    }
                }
                return Unit.INSTANCE;
            }
            case 9: {
                LiveContainerFragment fragment = (LiveContainerFragment) this.target;
                View view = fragment.getView();
                // getView() is null before the fragment's view exists or after it is destroyed,
                // and in that case nothing is posted.
                if (view != null) {
                    CallbackSink callbackSink = (CallbackSink) this.argument;
                    view.post(new FragmentPostTask(fragment, callbackSink));
                }
                return Unit.INSTANCE;
            }
            case 10: {
                ActionSheet actionSheet = (ActionSheet) this.target;
                // The sheet is marked handled before the action runs, so the flag is already set
                // if the action throws or re-enters.
                actionSheet.handled = true;
                ((Function0) this.argument).invoke();
                return Unit.INSTANCE;
            }
            default:
                ((SinkHolder) this.target).sink.accept((Event) this.argument);
                return Unit.INSTANCE;
        }
    }
}
