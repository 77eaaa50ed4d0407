/*
 * Holds the SDK's process-wide state as statics behind one singleton: the per-generation services,
 * the single active container with its handlers, and the session registry. Runtime callbacks
 * launch coroutines on runtimeScope. enterRoom and leaveRoom run under entryLock or chatLock and
 * compare a captured session id or join attempt with the current one, so work begun for a
 * superseded generation or attempt ends without touching state. resumeSession funnels into
 * enterRoom. resumeService first joins any cleanup job closeChat recorded for the same session, so
 * a reconnect waits for that leave.
 */
package app.live.runtime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import app.seed.SeedManager;
import cache.MediaCache;
import chat.ChatSession;
import chat.ConnectionState;
import chat.Lattice;
import chat.LatticeTask;
import chat.RoomSwitchTask;
import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveContainerCallback;
import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveTheme;
import com.zb.live.sdk.WalletBalanceCallback;
import config.JoinSpec;
import download.ResourceDownloader;
import http.LiveHttpClient;
import im.ImManager;
import image.ImageLoader;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;
import log.SdkLog;
import metrics.MetricsRuntime;
import net.NetworkRef;
import network.NetworkState;
import overlay.OverlayController;
import packages.PackageStore;
import rtc.RtcController;
import runtime.SessionKeeper;
import session.LiveApi;
import stage.StageController;
import support.Scopes;

/**
 * The SDK's process-wide runtime: what initialize installs for the current generation, the active
 * container handoff and the session work the runtime callbacks drive.
 */
public final class SdkRuntime {
    private static final String TAG = "SdkRuntime";
    /**
     * The one instance; enterRoom, resumeService and resumeSession are instance methods, so static
     * callers reach them through it.
     */
    public static final SdkRuntime INSTANCE = new SdkRuntime();

    public static final AtomicLong generationCounter = new AtomicLong();
    // The session id the callbacks compare against is the runtime generation itself.
    public static final AtomicLong activeSessionId = generationCounter;
    /**
     * A value captured by refreshEntry or leaveRoom is compared with this later, and any increment
     * in between makes the captured one stale. refreshEntry and resumeSession narrow it to int, so
     * only its low 32 bits take part in that comparison.
     */
    public static final AtomicLong joinAttempts = new AtomicLong();
    /**
     * Also the monitor for multi-field updates here; its own synchronized methods use the same
     * monitor, so the two never interleave.
     */
    public static final SessionRegistry sessions = new SessionRegistry();
    /**
     * Suspends rather than blocks waiting coroutines; a kotlinx Mutex is not reentrant, so code
     * holding it must not call enterRoom again.
     */
    public static final Mutex entryLock = MutexKt.Mutex(false);
    public static final Mutex chatLock = MutexKt.Mutex(false);

    // Never cancelled; initialize replaces runtimeJob and runtimeScope for each generation.
    public static final CoroutineScope processScope = Scopes.newScope(SupervisorKt.SupervisorJob(null));
    /**
     * A SupervisorJob, so one failing coroutine in runtimeScope does not cancel its siblings.
     */
    public static volatile Job runtimeJob = SupervisorKt.SupervisorJob(null);
    /**
     * launch reads this volatile at each call, so coroutines go to whichever scope is current at
     * launch time.
     */
    public static volatile CoroutineScope runtimeScope = Scopes.newScope(runtimeJob);
    public static volatile Job pendingJob;

    /**
     * metrics() reads it only on its first call; a later change does not reach a MetricsRuntime
     * already built.
     */
    public static volatile LiveConfig config;
    public static volatile LiveTheme theme;
    public static volatile Context coreApplicationContext;
    public static volatile ConnectivityManager.NetworkCallback networkCallback;
    public static volatile NetworkState networkState = new NetworkState(true);
    public static volatile NetworkRef defaultNetwork = new NetworkRef(null);
    public static volatile SessionKeeper sessionKeeper;
    public static volatile LiveHttpClient httpClientInstance;
    public static volatile LiveApi apiInstance;
    public static volatile SeedManager authStoreInstance;
    public static volatile RtcController rtcEngineManager;
    public static volatile PackageStore packages;
    public static volatile ResourceDownloader downloader;
    public static volatile MediaCache mediaCache;
    public static volatile ImageLoader imageLoader;
    public static volatile OverlayController overlay;
    private static volatile MetricsRuntime metricsInstance;
    private static volatile StageController stageInstance;

    /**
     * null means no container. registerContainer's compare-and-set from null lets exactly one
     * fragment win when two register at once.
     */
    public static final AtomicReference<LiveContainerFragment> activeContainer = new AtomicReference<>();
    /**
     * Compared by identity in resumeSession; work captured for an owner that has since been
     * released or replaced does nothing.
     */
    public static volatile RuntimeOwner currentOwner;
    public static volatile Function0<Boolean> backHandler;
    public static volatile Function1<String, Boolean> embeddedPageHandler;
    /**
     * release does not clear it, so the host hears about every container that closes.
     */
    public static volatile LiveContainerCallback containerCallback;

    private SdkRuntime() {
    }

    public static LiveHttpClient httpClient() {
        return required(httpClientInstance);
    }

    public static LiveApi api() {
        return required(apiInstance);
    }

    public static SeedManager authStore() {
        return required(authStoreInstance);
    }

    public static RtcController rtc() {
        return required(rtcEngineManager);
    }

    /**
     * The getters throw IllegalStateException instead of returning null while a field is not
     * installed, so a call before initialize fails at once.
     */
    private static <T> T required(T value) {
        if (value == null) {
            throw new IllegalStateException("LiveSDK is not initialized");
        }
        return value;
    }

    /**
     * synchronized with the null check means two first callers cannot both construct one; the
     * instance is built with whatever config holds at that moment.
     */
    public static synchronized MetricsRuntime metrics() {
        if (metricsInstance == null) {
            metricsInstance = new MetricsRuntime(config);
        }
        return metricsInstance;
    }

    /**
     * Built once with a main-looper Handler, so any thread may call this and the controller still
     * gets a main-thread handler.
     */
    public static synchronized StageController stage() {
        if (stageInstance == null) {
            stageInstance = new StageController(new Handler(Looper.getMainLooper()));
        }
        return stageInstance;
    }

    /** Binds the client of this generation; with a seed domain its host is resolved through the auth store. */
    public static void bindHttpClient(LiveHttpClient client) {
        // Reads the field directly rather than through authStore(), so this does not throw when
        // the store is not yet installed.
        client.bind(authStoreInstance);
    }

    /** Blocks the calling (IO) thread while the HTTP gate is closed. */
    public static void awaitHttpNetworkReady() {
        networkState.await();
    }

    public static void onNetworkEvent(String event) {
        SdkLog.info(TAG, "network " + event);
        // Only "lost" changes state by closing the gate; other events are just logged. Comparing
        // from the literal also handles a null event.
        if ("lost".equals(event)) {
            networkState.close();
        }
    }

    /** The gate is open again: requests go on over fresh connections. */
    public static void resumeRequests(LiveApi api) {
        api.httpCall.getClient().reset();
    }

    public static void installImManager(long generation, ImManager manager, boolean fresh) {
        // Check and write share the registry lock, so a manager for a superseded generation is
        // dropped. Example: generation 4 while sessionId is 5 returns without installing.
        synchronized (sessions) {
            if (generation != sessions.sessionId) {
                return;
            }
            sessions.imManager = manager;
        }
        // Runs after the manager is registered; if the store is not installed authStore() throws
        // here, leaving the manager installed without chat credentials.
        SeedManager store = authStore();
        manager.userId = store.chatUserId;
        manager.token = store.chatToken;
        SdkLog.info(TAG, "IM manager installed fresh=" + fresh + " generation=" + generation);
    }

    /** Registers the one active container; false when another one is active. */
    public static boolean registerContainer(LiveContainerFragment fragment) {
        // Example: A registers and gets true; B then gets false until release clears the slot; A
        // registering again also gets false.
        if (!activeContainer.compareAndSet(null, fragment)) {
            return false;
        }
        currentOwner = fragment;
        return true;
    }

    /** Forgets the active container and its handlers, and tells the host's callback. */
    public static void release() {
        // getAndSet hands the fragment to exactly one caller, so a double release calls
        // onContainerClosed at most once; the handlers are cleared either way.
        LiveContainerFragment released = activeContainer.getAndSet(null);
        backHandler = null;
        embeddedPageHandler = null;
        currentOwner = null;
        // Copied once so the null check and the call see the same callback.
        LiveContainerCallback callback = containerCallback;
        if (released != null && callback != null) {
            callback.onContainerClosed();
        }
    }

    public static void deliverWalletBalance(WalletBalanceCallback callback) {
        // Runs on the caller's thread. An uninstalled api, a failing walletBalance and an
        // exception thrown by onSuccess itself all arrive at onError, since Throwable is caught.
        try {
            callback.onSuccess(api().walletBalance());
        } catch (Throwable error) {
            callback.onError(error);
        }
    }

    public static void releaseRoom(String roomName) {
        SdkLog.info(TAG, "release room " + roomName);
        // Marks the registry inactive and released whatever its sessionId; roomName is only
        // logged.
        synchronized (sessions) {
            sessions.active = false;
            sessions.released = true;
        }
    }

    /** Sends the current chat session's pending messages and clears the flush request. */
    public static void flushPending() {
        ImManager manager;
        synchronized (sessions) {
            // The flush request clears even when no manager is installed; the list is then cleared
            // outside the lock, on the manager taken under it.
            sessions.flushRequested = false;
            manager = sessions.imManager;
        }
        if (manager != null) {
            SdkLog.info(TAG, "flushed " + manager.pendingMessages.size() + " pending messages");
            manager.pendingMessages.clear();
        }
    }

    /** Enters the entry again; a forced refresh resumes the session with the entry's own target. */
    public static void refreshEntry(RoomEntry entry, boolean force) {
        // Taken now, so a teardown or another owner before the coroutine runs supersedes it.
        int attempt = (int) joinAttempts.get();
        RuntimeOwner owner = currentOwner;
        // Entry fields are read inside the lambda when the coroutine runs, so changes made
        // meanwhile are what resumeSession receives; only attempt and owner are fixed at call
        // time.
        launch((scope, completion) -> force
                ? INSTANCE.resumeSession(entry, entry.role, entry.roomId, entry.userId,
                        attempt, entry.token, owner, completion)
                : INSTANCE.enterRoom(entry, completion));
    }

    public static void reconnectChat(long sessionId, RuntimeOwner owner, ChatSession chatSession, boolean force) {
        // Launched before the session check, so the coroutine runs even for a stale id; only the
        // recording in reconnectJob is skipped, and resumeService then finds no chat manager.
        Job job = launch((scope, completion) -> INSTANCE.resumeService(owner, chatSession, sessionId, completion));
        synchronized (sessions) {
            if (sessionId == sessions.sessionId) {
                sessions.reconnectJob = job;
            }
        }
    }

    public static void closeChat(long sessionId, JoinSpec spec, ChatSession chatSession, long attempt) {
        SdkLog.info(TAG, "close chat room=" + spec.roomId + " attempt=" + attempt);
        // currentOwner is read when the coroutine runs, not at this call. The job recorded below
        // is what a later resumeService joins.
        Job job = launch((scope, completion) -> leaveRoom(currentOwner, chatSession, sessionId, completion));
        synchronized (sessions) {
            if (sessionId == sessions.sessionId) {
                sessions.cleanupJob = job;
            }
        }
    }

    private static Job launch(Function2<CoroutineScope, Continuation<? super Unit>, Object> block) {
        // Starts the block at once on the scope's dispatcher and returns its Job for the caller to
        // record.
        return BuildersKt.launch(runtimeScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
    }

    /** Under the chat lock, leaves the chat session's room unless a newer join attempt started. */
    public static Object leaveRoom(RuntimeOwner owner, ChatSession chatSession, long sessionId, Continuation<? super Unit> completion) {
        LeaveRoomContinuation frame;
        // A frame whose label carries the sign bit is this call being resumed: clearing the bit
        // restores the saved label, so execution continues at case 1 after the lock was granted.
        // Any other continuation means a fresh call and gets a new frame.
        if (completion instanceof LeaveRoomContinuation
                && (((LeaveRoomContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (LeaveRoomContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new LeaveRoomContinuation(completion);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(frame.result);
                frame.owner = owner;
                frame.chatSession = chatSession;
                frame.sessionId = sessionId;
                // Read before queueing for the lock, so a join attempt started while this waits
                // turns the leave into a no-op.
                frame.attempt = joinAttempts.get();
                frame.lock = chatLock;
                frame.labelBits = 1;
                // The sentinel means the lock must be waited for; the frame is resumed later with
                // label 1 and skips to the body below.
                if (frame.lock.lock(null, frame) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(frame.result);
                break;
            default:
                // A frame resumed with a label past its last suspension point.
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        try {
            if (frame.attempt == joinAttempts.get()) {
                Lattice lattice = frame.chatSession.lattice;
                // Runs directly on this coroutine, not posted to the lattice's executor, so it is
                // done before the state changes below.
                new RoomLeaveLambda(lattice.roomSeq + 1, lattice, 3).invoke();
                lattice.connectionState = ConnectionState.DISCONNECTED;
                // Takes effect only if frame.sessionId is still the registry's current session.
                sessions.setConnected(frame.sessionId, false);
            }
        } finally {
            // In finally, so the lock is released even when the leave throws.
            frame.lock.unlock(null);
        }
        return Unit.INSTANCE;
    }

    /** Under the entry lock, enters the room when the entry is ready, else keeps it pending. */
    public final Object enterRoom(RoomEntry entry, Continuation<? super Unit> completion) {
        RoomEntryContinuation frame;
        if (completion instanceof RoomEntryContinuation
                && (((RoomEntryContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (RoomEntryContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new RoomEntryContinuation(this, (ContinuationImpl) completion);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(frame.result);
                frame.entry = entry;
                frame.lock = entryLock;
                frame.labelBits = 1;
                if (frame.lock.lock(null, frame) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(frame.result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        try {
            // Must equal the registry's sessionId for anything to be recorded; otherwise the
            // method returns early and finally still unlocks.
            long sessionId = activeSessionId.get();
            frame.pending = new EntryHolder(frame.entry);
            // Only Boolean.TRUE counts as ready; false or null gives NOT_READY.
            frame.state = Boolean.TRUE.equals(new RoomReadyCheck(frame.entry, 0).invoke())
                    ? EntryStatus.ENTERED : EntryStatus.NOT_READY;
            // chatSession answers null for a stale id, and then the entry is not treated as
            // entered.
            ImManager chat = sessions.chatSession(sessionId);
            synchronized (sessions) {
                if (sessionId != sessions.sessionId) {
                    return Unit.INSTANCE;
                }
                boolean entered = frame.state == EntryStatus.ENTERED && chat != null;
                // Example: ready with a chat manager clears the pending request, sets active and
                // posts the switch; ready without a manager keeps the entry pending with active
                // false and posts nothing.
                sessions.pendingRequest = entered ? null : frame.pending;
                sessions.active = entered;
                // Stamped in both cases, entered or pending.
                sessions.requestedAt = System.currentTimeMillis();
            }
            if (frame.state == EntryStatus.ENTERED && chat != null) {
                // Posted to the lattice's single thread, so the switch runs after tasks already
                // queued and never on this coroutine.
                chat.lattice.post(new RoomSwitchTask(frame.entry.roomId, chat.lattice));
            }
        } finally {
            frame.lock.unlock(null);
        }
        return Unit.INSTANCE;
    }

    /** Waits for a running chat cleanup, then reconnects the session's chat. */
    public final Object resumeService(RuntimeOwner owner, ChatSession chatSession, long sessionId, Continuation<? super Unit> completion) {
        ServiceResumeContinuation frame;
        if (completion instanceof ServiceResumeContinuation
                && (((ServiceResumeContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (ServiceResumeContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new ServiceResumeContinuation(this, (ContinuationImpl) completion);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(frame.result);
                frame.sessionId = sessionId;
                synchronized (sessions) {
                    // A cleanup job recorded for another session is ignored.
                    frame.cleanupJob = sessionId == sessions.sessionId ? sessions.cleanupJob : null;
                }
                frame.labelBits = 1;
                // join suspends until the cleanup completes, or returns at once if it already has.
                // With no job the label is still set and execution falls through to the reconnect.
                if (frame.cleanupJob != null && frame.cleanupJob.join(frame) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(frame.result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // Looked up again after the wait, so a generation change during the cleanup yields null
        // and no reconnect.
        ImManager chat = sessions.chatSession(frame.sessionId);
        if (chat != null) {
            Lattice lattice = chat.lattice;
            lattice.started = true;
            // Set before the task is posted, so readers see CONNECTED while the task is still
            // queued.
            lattice.connectionState = ConnectionState.CONNECTED;
            sessions.setConnected(frame.sessionId, true);
            lattice.post(new LatticeTask(lattice, 3));
        }
        return Unit.INSTANCE;
    }

    /** Resumes a session for the owner that asked, with the entry's target updated, through enterRoom. */
    public final Object resumeSession(RoomEntry entry, String role, String roomId, String userId, int attempt,
            String token, RuntimeOwner owner, Continuation<? super Unit> completion) {
        SessionResumeContinuation frame;
        if (completion instanceof SessionResumeContinuation
                && (((SessionResumeContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (SessionResumeContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new SessionResumeContinuation(this, (ContinuationImpl) completion);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(frame.result);
                // A superseded attempt, or an owner that is no longer current, resumes nothing.
                if (attempt != (int) joinAttempts.get() || owner != currentOwner) {
                    return Unit.INSTANCE;
                }
                // Writes into the caller's RoomEntry itself, so the new target is also seen
                // through any EntryHolder that holds this entry.
                entry.role = role;
                entry.roomId = roomId;
                entry.userId = userId;
                entry.token = token;
                frame.entry = entry;
                // The receiver of enterRoom is this runtime, not the RuntimeOwner argument.
                frame.owner = this;
                frame.labelBits = 1;
                // This frame is not a RoomEntryContinuation, so enterRoom builds its own frame
                // around it and resumes this one at label 1 when it finishes.
                if (frame.owner.enterRoom(entry, frame) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(frame.result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}
