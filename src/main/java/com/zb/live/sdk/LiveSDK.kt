/*
 * Sets up, replaces and uses a single process-wide live runtime held in SdkRuntime. A full
 * initialize tears down the previous runtime generation: its HTTP client and event stream, jobs,
 * connectivity callback and IM session. It then builds a new generation: an auth store with an
 * optional recovered session, network state, HTTP client, API, session keeper, package store, RTC
 * controller, caches and an IM manager, and passes each object the new generation number. The open
 * calls go through launch, which starts a container activity, and every createFragment overload
 * ends in one that registers the fragment. Opening or creating a container and reading the wallet
 * balance fail unless initialize has run first.
 */
package com.zb.live.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.fragment.app.Fragment

import cache.MediaCache

import container.EmbedMode
import container.LivePage
import container.SecondaryPresentation

import download.ResourceDownloader

import holder.ValueHolder

import http.LiveHttpClient

import im.ImManager

import image.ImageLoader

import lambdas.ContextLambda
import lambdas.ContextProviderLambda
import lambdas.HttpSuspendLambda

import local.LocalPackageSource

import log.SdkLog

import network.NetworkState

import packages.PackageStore

import remote.RemotePackageSource

import rtc.RtcController

import rtclog.RtcLog

import runtime.ConfigAuthLambda
import runtime.HttpCallLambda
import runtime.NavigationMode
import app.live.runtime.NetworkMonitorCallback
import app.live.runtime.RoomLeaveLambda
import app.live.runtime.SdkRuntime
import runtime.SessionKeeper

import session.LiveApi
import app.seed.SeedManager

import support.RtcDebug
import support.Scopes

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.json.JSONObject

/**
 * Public entrypoint for the Live SDK.
 *
 * Host apps own business authentication and pass their own [LiveConfig] into `initialize`.
 * The Android application instance is captured from `initialize(context, ...)`.
 * Connectivity listener cleanup is best-effort and driven by the supplied application context.
 */
object LiveSDK {
    private const val TAG = "LiveSDK"

    /**
     * Only the last step of a full initialize sets this, after every component is built. Nothing
     * in this object sets it back to false, and close leaves it unchanged.
     */
    @Volatile
    private var initialized: Boolean = false

    /**
     * The next initialize compares this config with its own using ==. If they match, the existing
     * runtime is reused instead of rebuilt.
     */
    @Volatile
    private var installedConfig: LiveConfig? = null

    @JvmStatic
    val isInitialized: Boolean
        get() = initialized

    /**
     * Upload readiness follows SDK initialization.
     */
    @JvmStatic
    val isFileUploadAvailable: Boolean
        get() = initialized

    /**
     * Both of these flags mirror isFileUploadAvailable, so all three report the same initialized
     * value.
     */
    @JvmStatic
    val isR2Configured: Boolean
        get() = isFileUploadAvailable

    @JvmStatic
    val isS3Configured: Boolean
        get() = isFileUploadAvailable

    /**
     * Initializes the SDK with host-owned runtime configuration.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        config: LiveConfig,
        theme: LiveTheme = LiveTheme.LIGHT,
        callback: ((Boolean, Throwable?) -> Unit)? = null,
    ) {
        // Blank ids are rejected with IllegalArgumentException before any runtime state is
        // touched.
        require(!config.appId.isBlank()) { "LiveConfig.appId is required" }
        require(!config.hostUid.isBlank()) { "LiveConfig.hostUid is required" }
        // Reuse path: when the same config is already installed, only the theme changes, the
        // current HTTP client is reset and bound again, and the callback fires. No component is
        // rebuilt and the generation counter is not advanced.
        if (initialized && installedConfig == config) {
            SdkRuntime.theme = theme
            SdkRuntime.httpClient().reset()
            SdkRuntime.bindHttpClient(SdkRuntime.httpClient())
            notifyRuntimeReady(callback)
            SdkLog.info(TAG, "initialize reused existing runtime")
            return
        }

        // The application context is used from here on, so the runtime holds no reference to a
        // caller's activity.
        val applicationContext = context.applicationContext
        // Each full initialize advances the shared counter by one, for example 3 to 4. That value
        // identifies the new generation.
        val generation = SdkRuntime.generationCounter.incrementAndGet()
        // The session keeper is dropped first. A new one is only created after the API exists.
        SdkRuntime.sessionKeeper = null

        // Shut down the previous HTTP client together with its event stream scope.
        if (SdkRuntime.httpClientInstance != null) {
            // The client lock is taken before the event stream lock. Both are marked closed before
            // the stream is disconnected and its scope cancelled.
            val previousHttpClient = SdkRuntime.httpClient()
            synchronized(previousHttpClient.lock) {
                previousHttpClient.closed = true
                previousHttpClient.reset()
                val eventStream = previousHttpClient.eventStream
                synchronized(eventStream.lock) {
                    eventStream.closed = true
                    eventStream.disconnect()
                    eventStream.scope.cancel()
                }
            }
        }
        // Cancels the previous runtime job and any pending job. A fresh SupervisorJob replaces the
        // runtime job below.
        SdkRuntime.runtimeJob.cancel()
        SdkRuntime.pendingJob?.cancel()
        SdkRuntime.pendingJob = null

        // The old callback is unregistered through the context it was registered with. The field
        // is cleared before the attempt, and runCatching swallows any failure from
        // unregisterNetworkCallback.
        val previousContext = SdkRuntime.coreApplicationContext
        val previousConnectivityCallback = SdkRuntime.networkCallback
        SdkRuntime.networkCallback = null
        if (previousContext != null && previousConnectivityCallback != null) {
            val previousManager =
                previousContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (previousManager != null) {
                runCatching {
                    previousManager.unregisterNetworkCallback(previousConnectivityCallback)
                }
            }
        }

        // Start a new runtime generation and take over the jobs of the previous one.
        val generationState = SdkRuntime.sessions
        // The old jobs and IM manager are copied out under the lock, and the jobs are cancelled
        // only after the lock is released.
        var retainedImManager: ImManager? = null
        var joinJob: Job? = null
        var releaseJob: Job? = null
        var reconnectJob: Job? = null
        var cleanupJob: Job? = null
        synchronized(generationState) {
            // The new generation must be strictly greater than the stored session id. For example,
            // counter 4 against sessionId 3 passes, and a lower or equal value throws
            // IllegalArgumentException.
            require(generation > generationState.sessionId) { "generation must increase" }
            retainedImManager = generationState.imManager
            joinJob = generationState.joinJob
            releaseJob = generationState.releaseJob
            reconnectJob = generationState.reconnectJob
            cleanupJob = generationState.cleanupJob
            generationState.sessionId = generation
            generationState.imManager = null
            generationState.active = false
            generationState.pendingRequest = null
            generationState.requestedAt = Long.MIN_VALUE
            generationState.joinJob = null
            generationState.releaseJob = null
            generationState.reconnectJob = null
            generationState.cleanupJob = null
            generationState.released = false
            // Every epoch counter moves forward by one per full initialize.
            generationState.joinEpoch++
            generationState.releaseEpoch++
            generationState.reconnectEpoch++
            generationState.cleanupEpoch++
            generationState.syncEpoch++
            generationState.callEpoch++
        }
        // These cancels run outside the synchronized block on the jobs that were detached from the
        // shared state.
        joinJob?.cancel()
        releaseJob?.cancel()
        reconnectJob?.cancel()
        cleanupJob?.cancel()
        // The previous IM manager is kept, not replaced. Its user, token, listeners, conversation
        // and queued messages are cleared before it is installed into the new generation further
        // down.
        val previousImManager = retainedImManager
        if (previousImManager != null) {
            previousImManager.userId = null
            previousImManager.token = null
            previousImManager.messageListener = null
            previousImManager.listeners.clear()
            previousImManager.conversationId = null
            previousImManager.pendingMessages.clear()
        }

        SdkRuntime.runtimeJob = SupervisorJob()
        SdkRuntime.runtimeScope = Scopes.newScope(SdkRuntime.runtimeJob)

        // This is read again from the counter. It equals generation unless another increment
        // happened in between.
        val activeGeneration = SdkRuntime.generationCounter.get()
        SdkRuntime.coreApplicationContext = applicationContext
        SdkRuntime.config = config
        SdkRuntime.theme = theme
        SdkLog.debugEnabled = config.debuggable
        ImManager.debugLogging = config.debuggable
        // A new auth store is created for every full initialize, and load fills it from the stored
        // preferences.
        SdkRuntime.authStoreInstance = SeedManager(applicationContext)

        // Restore a recovered account session saved for the same app and host.
        val authStore = SdkRuntime.authStore()
        authStore.load()
        val prefs = authStore.prefs
        // A saved recovered session is restored only when the flag is set and both the saved app
        // id and host uid equal the incoming config.
        if (prefs.getBoolean("auth.recovered_account", false) &&
            prefs.getString("auth.recovered_app_id", null) == config.appId &&
            prefs.getString("auth.recovered_host_uid", null) == config.hostUid
        ) {
            val accessToken = prefs.getString("auth.access_token", null).orEmpty()
            val refreshToken = prefs.getString("auth.refresh_token", null).orEmpty()
            val agoraAppId = prefs.getString("agora.app_id", null).orEmpty()
            val chatAppKey = prefs.getString("agora.chat_app_key", null).orEmpty()
            val chatUserId = prefs.getString("agora.chat_user_id", null).orEmpty()
            val chatToken = prefs.getString("agora.chat_token", null).orEmpty()
            val recoveredUserId = prefs.getString("auth.recovered_user_id", null).orEmpty()
            val recoveredUserJson = prefs.getString("auth.recovered_user_json", null).orEmpty()
            // This is true only for JSON that parses to an object with at least one key. An empty
            // or invalid string throws and gives false, and "{}" has length 0 and also gives
            // false.
            val recoveredUserMap = runCatching {
                JSONObject(recoveredUserJson).length() > 0
            }.getOrDefault(false)
            // All eight checks must pass. If any value is blank, nothing is copied and the store
            // keeps what load produced.
            if (accessToken.isNotBlank() && refreshToken.isNotBlank() &&
                agoraAppId.isNotBlank() && chatAppKey.isNotBlank() &&
                chatUserId.isNotBlank() && chatToken.isNotBlank() &&
                recoveredUserId.isNotBlank() && recoveredUserMap
            ) {
                authStore.accessToken = accessToken
                authStore.refreshToken = refreshToken
                // Missing expiry values fall back to 0.
                authStore.expiresAtMs = prefs.getLong("auth.expires_at_ms", 0L)
                authStore.agoraAppId = agoraAppId
                authStore.chatAppKey = chatAppKey
                authStore.chatUserId = chatUserId
                authStore.chatToken = chatToken
                authStore.chatTokenExpireAt = prefs.getInt("agora.chat_token_expire_at", 0)
                authStore.loginNickname = prefs.getString("auth.login_nickname", null).orEmpty()
                authStore.recoveredUserId = recoveredUserId
                authStore.recoveredUserJson = recoveredUserJson
                authStore.recovered = true
            }
        }

        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val defaultNetwork: Network? = connectivityManager?.activeNetwork
        // With no ConnectivityManager the network is assumed available, and with no active network
        // it is unavailable. Otherwise both INTERNET and VALIDATED are required, so a network
        // lacking VALIDATED, or one with no capabilities, counts as unavailable.
        val networkAvailable = when {
            connectivityManager == null -> true
            defaultNetwork == null -> false
            else -> connectivityManager.getNetworkCapabilities(defaultNetwork)?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } ?: false
        }
        SdkRuntime.networkState = NetworkState(networkAvailable)
        SdkRuntime.defaultNetwork = ValueHolder(2, defaultNetwork)

        val apiBaseUrl = config.apiBaseUrl
        // TLS is required whenever the config is not debuggable.
        val httpTlsRequired = !config.debuggable
        val httpSeedDomain = config.seedDomain
        val httpScope = SdkRuntime.runtimeScope
        // The client's coroutines run in the new runtime scope, so cancelling runtimeJob on the
        // next full initialize stops them.
        SdkRuntime.httpClientInstance = LiveHttpClient(
            applicationContext,
            apiBaseUrl,
            httpTlsRequired,
            SdkRuntime::awaitHttpNetworkReady,
            RoomLeaveLambda(activeGeneration, connectivityManager, 0),
            httpScope,
            httpSeedDomain,
        )

        // The API, token provider, diagnostics and socket helpers below are all built around this
        // generation's httpClient, authStore or config.
        val httpClient = SdkRuntime.httpClient()

        val tokenProvider = HttpSuspendLambda(httpClient, null, 1)

        val diagnosticSender = HttpCallLambda(3, httpClient)

        SdkRuntime.apiInstance = LiveApi(
            config,
            authStore,
            diagnosticSender,
            HttpCallLambda(4, httpClient),
            tokenProvider,
            HttpCallLambda(5, httpClient),
            ConfigAuthLambda(0, activeGeneration, config, authStore),
            RoomLeaveLambda(activeGeneration, authStore, 1),
            HttpCallLambda(0, httpClient),
            HttpCallLambda(0, httpClient),
        )

        // This is created after the API, which it takes from SdkRuntime.api().
        SdkRuntime.sessionKeeper = SessionKeeper(
            activeGeneration,
            SdkRuntime.runtimeScope,
            SdkRuntime.api(),
            SdkRuntime.authStore(),
        )

        val socketDiagnosticLogger = HttpCallLambda(1, httpClient)

        val socketDirectHostApplier = HttpCallLambda(2, httpClient)

        // The local and remote package sources share one context provider, and the remote source
        // also reads from the local one. The remote source gets its own OkHttpClient with a 20
        // second connect timeout and 60 second read and write timeouts. The store starts with a
        // fresh lock, no current package and loading false.
        val packageStore = PackageStore()
        val contextProvider = ContextProviderLambda(applicationContext, 24)
        packageStore.contextProvider = contextProvider
        val localSource = LocalPackageSource(applicationContext, 7, contextProvider)
        packageStore.localSource = localSource
        val remoteSource = RemotePackageSource(0)
        remoteSource.diagnosticLogger = socketDiagnosticLogger
        remoteSource.contextProvider = contextProvider
        remoteSource.localSource = localSource
        remoteSource.directHostApplier = socketDirectHostApplier
        val timeoutBuilder = OkHttpClient.Builder()
        timeoutBuilder.connectTimeout(20, TimeUnit.SECONDS)
        timeoutBuilder.readTimeout(60, TimeUnit.SECONDS)
        timeoutBuilder.writeTimeout(60, TimeUnit.SECONDS)
        remoteSource.httpClient = timeoutBuilder.build()
        packageStore.remoteSource = remoteSource
        packageStore.lock = Any()
        packageStore.current = AtomicReference(null)
        packageStore.loading = AtomicBoolean(false)
        SdkRuntime.packages = packageStore

        val rtcController = RtcController(applicationContext)
        rtcController.engineReuse = config.feedPagerEngineReuse
        if (config.debuggable) {
            // The RTC logger is attached only in debuggable configs.
            rtcController.rtcLogger = RtcLog::logRtc
        }
        RtcDebug.enabled = config.debuggable
        SdkRuntime.rtcEngineManager = rtcController

        SdkRuntime.downloader = ResourceDownloader(applicationContext)

        SdkRuntime.mediaCache = MediaCache(applicationContext, config)

        SdkRuntime.imageLoader = ImageLoader(
            applicationContext,
            ContextLambda(3, applicationContext),
        )

        // The callback is stored only if registration succeeds, so the next initialize only tries
        // to unregister a callback that was actually registered. If registration throws, the
        // network state is forced to available and a warning is logged. With no
        // ConnectivityManager, nothing is registered.
        if (connectivityManager != null) {
            val networkCallback = NetworkMonitorCallback(SdkRuntime.generationCounter.get())
            runCatching {
                connectivityManager.registerDefaultNetworkCallback(networkCallback)
                SdkRuntime.networkCallback = networkCallback
            }.exceptionOrNull()?.let { failure ->
                SdkRuntime.networkState.markAvailable()
                SdkLog.warn("SdkRuntime", "network recovery listener unavailable: " + failure.message, null)
            }
        }
        // The new client is bound before the IM manager is installed. The third argument to
        // installImManager is true only when a new IM manager is created.
        SdkRuntime.bindHttpClient(httpClient)
        if (previousImManager != null) {
            SdkRuntime.installImManager(activeGeneration, previousImManager, false)
            SdkLog.info(
                "SdkRuntime",
                "IM manager retained for runtime generation=$activeGeneration",
            )
        } else {
            SdkRuntime.installImManager(
                activeGeneration,
                ImManager(applicationContext),
                true,
            )
        }
        // The package refresh runs on IO in the new runtime scope, so initialize returns without
        // waiting for it.
        SdkRuntime.runtimeScope.launch(Dispatchers.IO) {
            packageStore.refresh(activeGeneration)
        }

        // The config and the initialized flag are recorded only after every component exists, and
        // then the callback is invoked on the calling thread.
        installedConfig = config
        initialized = true
        notifyRuntimeReady(callback)
    }

    /** Always returns true. */
    @JvmStatic
    val isAuthReady: Boolean get() = true

    /**
     * Always reports success with no error. A null callback is skipped.
     */
    private fun notifyRuntimeReady(callback: ((Boolean, Throwable?) -> Unit)?) {
        callback?.invoke(true, null)
    }

    /**
     * Opens the full live home container.
     */
    @JvmStatic
    @JvmOverloads
    fun open(
        activity: Activity,
        theme: LiveTheme? = null,
    ) {
        // open shows HOME with header entries, and openBottomTabs shows HOME with bottom tabs.
        launch(activity, LivePage.HOME, theme, NavigationMode.HEADER_ENTRIES)
    }

    @JvmStatic
    @JvmOverloads
    fun openBottomTabs(
        activity: Activity,
        theme: LiveTheme? = null,
    ) {
        launch(activity, LivePage.HOME, theme, NavigationMode.BOTTOM_TABS)
    }

    /**
     * Opens the recharge page, reusing an active embedded runtime when it handles the request.
     */
    @JvmStatic
    fun openRecharge(activity: Activity, theme: LiveTheme) {
        // The embedded handler gets the first chance with "recharge". Only a true result skips the
        // activity, while a null handler or a false result falls through to launch.
        val embedded = SdkRuntime.embeddedPageHandler
        if (embedded?.invoke("recharge") == true) {
            SdkLog.info(TAG, "openRecharge reused active embedded runtime")
            return
        }
        launch(activity, LivePage.RECHARGE, theme, NavigationMode.HEADER_ENTRIES)
    }

    private fun launch(
        activity: Activity,
        page: LivePage,
        theme: LiveTheme?,
        navigationMode: NavigationMode,
    ) {
        // Throws IllegalStateException before initialize has completed.
        check(initialized) {
            "Call LiveSDK.initialize() before open()"
        }
        // While a container is active, a further open is ignored with a warning rather than
        // thrown, unlike createFragment.
        if (SdkRuntime.activeContainer?.get() != null) {
            SdkLog.warn(TAG, "open ignored: container already active", null)
            return
        }
        // The theme comes from the argument first, then the runtime theme, and otherwise an
        // IllegalStateException is thrown.
        val activeTheme = theme
            ?: SdkRuntime.theme
            ?: error("LiveSDK is not initialized")
        // LIGHT selects the light activity, and every other theme uses LiveContainerActivity.
        val containerActivityClass = if (activeTheme == LiveTheme.LIGHT) {
            LiveContainerLightActivity::class.java
        } else {
            LiveContainerActivity::class.java
        }
        activity.startActivity(
            Intent(activity, containerActivityClass).apply {
                putExtra("extra_theme", activeTheme.name)
                // Extras are written only for non-default values. A HOME launch has no extra_page
                // and HEADER_ENTRIES has no extra_navigation_mode, so the activity reads a missing
                // extra as that default.
                if (page != LivePage.HOME) {
                    putExtra("extra_page", page.name)
                }
                if (navigationMode != NavigationMode.HEADER_ENTRIES) {
                    putExtra(
                        "extra_navigation_mode",
                        navigationMode.name,
                    )
                }
            },
        )
    }

    /**
     * Creates a Fragment version of the live container. The caller owns host activity resolution,
     * lifecycle-safe attach, and detach timing.
     */
    @JvmStatic
    @JvmOverloads
    fun createFragment(theme: LiveTheme? = null): Fragment =
        createFragment(theme, LivePage.HOME)

    /**
     * These overloads fill gaps with defaults: theme null, page HOME, embed mode BOTTOM_TABS and
     * secondary presentation AUTOMATIC. For example, createFragment() resolves to (null, HOME,
     * BOTTOM_TABS, AUTOMATIC).
     */
    @JvmStatic
    fun createFragment(
        theme: LiveTheme?,
        embedMode: EmbedMode,
    ): Fragment = createFragment(theme, LivePage.HOME, embedMode)

    @JvmStatic
    fun createFragment(embedMode: EmbedMode): Fragment =
        createFragment(null, LivePage.HOME, embedMode)

    @JvmStatic
    fun createFragment(page: LivePage): Fragment =
        createFragment(null, page)

    @JvmStatic
    fun createFragment(
        page: LivePage,
        embedMode: EmbedMode,
    ): Fragment = createFragment(null, page, embedMode)

    @JvmStatic
    fun createFragment(
        theme: LiveTheme?,
        page: LivePage,
    ): Fragment = createFragment(theme, page, EmbedMode.BOTTOM_TABS)

    @JvmStatic
    fun createFragment(
        theme: LiveTheme?,
        page: LivePage,
        embedMode: EmbedMode,
    ): Fragment = createFragment(
        theme = theme,
        page = page,
        embedMode = embedMode,
        secondaryPresentation = SecondaryPresentation.AUTOMATIC,
    )

    @JvmStatic
    fun createFragment(
        theme: LiveTheme?,
        page: LivePage,
        embedMode: EmbedMode,
        secondaryPresentation: SecondaryPresentation,
    ): Fragment {
        // Throws IllegalStateException before initialize has completed.
        check(initialized) {
            "Call LiveSDK.initialize() before createFragment()"
        }
        // This early check avoids building a fragment while another container is active, and it
        // throws rather than ignoring the call.
        if (SdkRuntime.activeContainer?.get() != null) {
            error("Live container already active; call LiveSDK.close() or destroy the embed first")
        }
        val activeTheme = theme
            ?: SdkRuntime.theme
            ?: error("LiveSDK is not initialized")

        val fragment = LiveContainerFragment.newInstance(
            activeTheme,
            false,
            page,
            embedMode = embedMode,
            secondaryPresentation = secondaryPresentation,
        )
        // If registration reports false, the new fragment is not returned and the same error is
        // raised.
        if (!SdkRuntime.registerContainer(fragment)) {
            error("Live container already active; call LiveSDK.close() or destroy the embed first")
        }
        return fragment
    }

    /**
     * Releases the current SDK runtime/container handoff state.
     */
    @JvmStatic
    fun close() {
        // Delegates entirely to SdkRuntime.release. The initialized flag and installed config stay
        // as they are.
        SdkRuntime.release()
    }

    /**
     * Returns whether the live shell handled the back press.
     */
    @JvmStatic
    fun handleBack(): Boolean {
        // Before initialize this returns false. After it, the result is true only when a back
        // handler exists and returns true.
        if (!initialized) return false
        return SdkRuntime.backHandler?.invoke() == true
    }

    @JvmStatic
    fun setContainerCallback(callback: LiveContainerCallback?) {
        // This can be called before initialize, and passing null clears the callback.
        SdkRuntime.containerCallback = callback
    }

    @JvmStatic
    fun getWalletBalance(callback: WalletBalanceCallback) {
        check(initialized) {
            "Call LiveSDK.initialize() before getWalletBalance()"
        }
        // The call returns at once, and the balance is fetched on IO in processScope rather than
        // runtimeScope. Delivery to the callback happens inside deliverWalletBalance.
        SdkRuntime.processScope.launch(Dispatchers.IO) {
            SdkRuntime.deliverWalletBalance(callback)
        }
    }

}
