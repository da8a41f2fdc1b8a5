/*
 * Holds the app's Compose-observable state in one controller: root and detail routes, splash and
 * force-update gate flags, the selected tab, loaded catalog lists and subscription status, each
 * backed by mutableStateOf so composables that read them recompose when they change. Guarded
 * network work brackets itself with pushNetworkLoading and popNetworkLoading, and loading is
 * derived from the resulting depth rather than stored. prepareForAppLaunch returns the state to
 * its launch defaults, while coroutines already started in scope keep running.
 */
package asil.music.core.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import asil.music.NavTab
import asil.music.NavigationState
import asil.music.core.auth.appVersionCode
import asil.music.core.auth.appVersionName
import asil.music.core.auth.getSmsHashCode
import asil.music.core.di.AppEndpoints
import asil.music.core.di.AuthStoreSnapshot
import asil.music.core.mapper.toSong
import asil.music.core.model.AppLogRequest
import asil.music.core.model.AuthorName
import asil.music.core.model.CategoryEntity
import asil.music.core.model.CheckPaymentResponse
import asil.music.core.model.MobileVerifyRequest
import asil.music.core.model.MusicEntity
import asil.music.core.model.MusicType
import asil.music.core.model.OTPVerifyRequest
import asil.music.core.model.ProductEntity
import asil.music.core.model.ProductType
import asil.music.core.model.QuestionEntity
import asil.music.core.model.SubscriptionResponse
import asil.music.core.model.VersionEntity
import asil.music.core.nav.DetailRoute
import asil.music.core.nav.RootRoute
import asil.music.core.network.isNetworkDebugLoggingEnabled
import asil.music.core.repository.MainRepository
import asil.music.core.store.AuthData
import asil.music.core.store.AuthStore
import asil.music.core.store.SettingsData
import asil.music.core.store.SettingsStore
import asil.music.data.Song
import asil.music.getPlatform
import asil.music.settings.AppLanguage
import asil.music.strings.Strings
import com.evvaNor.DataStoreUtil
import com.taltetec.AppLogger
import com.taltetec.DeviceSnapshot
import com.taltetec.currentMilliSecond
import com.taltetec.isAutoTimeEnabled
import com.taltetec.isAutoTimeZoneEnabled
import com.taltetec.isInternetConnected
import com.taltetec.isVpnOrProxyActive
import com.taltetec.openDateTimeSettings
import com.taltetec.openVpnSettings
import com.taltetec.getPlatformName
import java.util.Locale
import kotlin.random.Random
import kotlin.text.trim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val LOG_TAG = "AppController"
private const val SPLASH_TAG = "SplashFlow"
private const val USER_INFO_TAG = "UserInfoFlow"

/**
 * These key names are stored in persisted preferences, so renaming one makes values saved earlier
 * unreachable.
 */
private const val SETTINGS_LANGUAGE_KEY = "language"
private const val VERSION_KEY_CATEGORY = "version.category"
private const val VERSION_KEY_MUSIC = "version.music"
private const val VERSION_KEY_QUESTION = "version.question"

private const val IUSER_SECURE_KEY = "iuser"
private const val DEVICE_CTX_IP_KEY = "device.ctx.ip"
private const val DEVICE_CTX_COUNTRY_KEY = "device.ctx.country"
private const val DEVICE_CTX_REGION_KEY = "device.ctx.region"
private const val DEVICE_CTX_CITY_KEY = "device.ctx.city"
private const val DEVICE_CTX_SOURCE_KEY = "device.ctx.source"

/**
 * When false, the splash environment gates stay in force.
 */
private const val BYPASS_SPLASH_ENV_GATES = false
private const val LISTEN_PARENT_ID = 100L

// Trimmed value, with null and dash placeholders turned into an empty string.
private fun apiField(value: String?): String = when (val s = value?.trim() ?: "") {
    "-", "\u2014" -> ""
    else -> s
}

/**
 * Five separate string preference keys hold the cached IP geolocation, one per field of
 * IpGeoSummary; storeCachedIpGeo writes to all of them.
 */
private const val IP_GEO_CACHE_IP_KEY = "device.ctx.ip"
private const val IP_GEO_CACHE_COUNTRY_KEY = "device.ctx.country"
private const val IP_GEO_CACHE_REGION_KEY = "device.ctx.region"
private const val IP_GEO_CACHE_CITY_KEY = "device.ctx.city"
private const val IP_GEO_CACHE_SOURCE_KEY = "device.ctx.source"
/**
 * The iUser decision is written under this key through writeSecure as the text "true" or "false".
 */
private const val IUSER_DATASTORE_KEY = "iuser"

class AppController(
    internal val repo: MainRepository,
    private val authStore: AuthStore,
    private val settingsStore: SettingsStore,
    private val dataStoreUtil: DataStoreUtil,
    private val authSnapshot: AuthStoreSnapshot,
    private val initialMediaBaseUrl: String,
) {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and Dispatchers.Main
     * makes launched work run on the main thread by default.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ---------------- UI State ----------------
    var rootRoute: RootRoute by mutableStateOf(RootRoute.Splash)

    /** Reference count for blocking network work so nested/concurrent calls don't reset [loading] too early. */
    private var networkLoadingDepth by mutableStateOf(0)
    /**
     * Cleared to null by prepareForAppLaunch, which is also the initial value.
     */
    var error: String? by mutableStateOf(null)

    /** Splash: inline messages with retry. */
    var splashErrorTitle: String? by mutableStateOf(null)
    var splashShowRetry: Boolean by mutableStateOf(false)
    var splashRetryLoading: Boolean by mutableStateOf(false)

    var isIUser: Boolean by mutableStateOf(true)

    /** Media base URL; starts as [initialMediaBaseUrl]. */
    private var mediaBaseUrl: String = initialMediaBaseUrl

    var splashLanguagePickerVisible: Boolean by mutableStateOf(false)

    var splashDateTimeGateVisible: Boolean by mutableStateOf(false)

    var splashVpnProxyGateVisible: Boolean by mutableStateOf(false)

    var forceUpdateLink: String? by mutableStateOf(null)

    var forceUpdateMessage: String? by mutableStateOf(null)

    var forceUpdateRequired: Boolean by mutableStateOf(false)

    var settings: SettingsData by mutableStateOf(SettingsData())

    var auth: AuthData by mutableStateOf(AuthData())

    // Navigation
    var currentTab: NavTab by mutableStateOf(NavTab.Rows)

    // Detail screens
    var detailRoute: DetailRoute by mutableStateOf(DetailRoute.None)

    // Data
    var categories: List<CategoryEntity> by mutableStateOf(emptyList())
    var musics: List<MusicEntity> by mutableStateOf(emptyList())
    var songs: List<Song> by mutableStateOf(emptyList())
    var songsByCategory: Map<Long, List<Song>> by mutableStateOf(emptyMap())

    var listenMusics: List<MusicEntity> by mutableStateOf(emptyList())
    var listenSongs: List<Song> by mutableStateOf(emptyList())
    var listenActiveType: MusicType? by mutableStateOf(null)
    var questions: List<QuestionEntity> by mutableStateOf(emptyList())
    var subscriptions: List<SubscriptionResponse> by mutableStateOf(emptyList())
    var terms: List<ProductEntity> by mutableStateOf(emptyList())
    var coaches: List<ProductEntity> by mutableStateOf(emptyList())
    var instruments: List<ProductEntity> by mutableStateOf(emptyList())

    var appVersion: VersionEntity by mutableStateOf(VersionEntity())
    var subscriptionActive: Boolean by mutableStateOf(false)
    var lastPaymentCheck: CheckPaymentResponse by mutableStateOf(CheckPaymentResponse())

    var selectedCategoryId: Long? by mutableStateOf(null)
    /**
     * The same author is restored in prepareForAppLaunch, so a change to this default must be made
     * in both places.
     */
    var selectedAuthor: AuthorName by mutableStateOf(AuthorName.MOHAMMADREZA_SHAJARIAN)

    var questionMode: QuestionMode by mutableStateOf(QuestionMode.Other)

    /** True when any guarded network call is in flight. */
    val loading: Boolean
        get() = networkLoadingDepth > 0

    /**
     * Every push must be matched by exactly one pop: two overlapping calls raise the depth to 2,
     * and after the first pop it is 1, so loading stays true until the second call finishes.
     */
    internal fun pushNetworkLoading() {
        networkLoadingDepth++
    }

    internal fun popNetworkLoading() {
        // An unmatched pop at depth 0 stays at 0 instead of going to -1, so the next push makes
        // loading true at once rather than cancelling a hidden negative count.
        networkLoadingDepth = (networkLoadingDepth - 1).coerceAtLeast(0)
    }

    /**
     * Clears UI/navigation state and loaded data.
     * Does not stop in-flight [scope] jobs.
     */
    fun prepareForAppLaunch() {
        resetUiNavigationState()
        // Splash is the same route the controller starts on, so a relaunch goes through the splash
        // flow again.
        rootRoute = RootRoute.Splash
        error = null
        splashErrorTitle = null
        splashShowRetry = false
        splashRetryLoading = false
        splashLanguagePickerVisible = false
        splashDateTimeGateVisible = false
        splashVpnProxyGateVisible = false
        forceUpdateLink = null
        forceUpdateMessage = null
        forceUpdateRequired = false
        listenActiveType = null
        listenMusics = emptyList()
        listenSongs = emptyList()
        categories = emptyList()
        musics = emptyList()
        songs = emptyList()
        songsByCategory = emptyMap()
        questions = emptyList()
        subscriptions = emptyList()
        terms = emptyList()
        coaches = emptyList()
        instruments = emptyList()
        selectedCategoryId = null
        // Defaults here restate the property initializers (author, Other question mode, empty
        // payment check, isIUser true), so both must stay in sync.
        selectedAuthor = AuthorName.MOHAMMADREZA_SHAJARIAN
        questionMode = QuestionMode.Other
        lastPaymentCheck = CheckPaymentResponse()
        subscriptionActive = false
        isIUser = true
        // networkLoadingDepth is not reset, so pops from calls still in flight keep balancing
        // their earlier pushes.
        auth = AuthData()
    }

    /*
     * Runs the app's startup sequence. It clears the splash screen state, then checks a fixed series
     * of gates in order: language, automatic date and time, internet, VPN or proxy, device context,
     * app version and auth. Any gate that fails updates the splash state and stops the run. The
     * finally block always sets the root route, Splash unless the run reached Auth or Main, and
     * releases the loading state. Retrying means calling bootstrap again.
     */
    /*
     * Reads settings and auth from the injected stores and version data from the repository. All
     * startup work runs on the controller's scope, and the scope owns the coroutine's lifetime.
     */
    fun bootstrap() {
        // These two calls run before the loading check, so even a skipped call sends the UI back
        // to the splash route.
        resetUiNavigationState()
        rootRoute = RootRoute.Splash
        // Prevents two startup runs from overlapping. A second call made while a run is in
        // progress returns at once, with no new coroutine.
        if (loading) {
            AppLogger.d("SplashFlow", "bootstrap skipped | reason=already_loading")
            return
        }

        AppLogger.i(
            "SplashFlow",
            "bootstrap started | platform=${if (isIosPlatform()) "ios" else "android"}",
        )
        // Paired with popNetworkLoading in the finally block, so every launched run releases the
        // loading state exactly once, whether it succeeds, hits a gate or throws.
        pushNetworkLoading()
        // Clears every gate flag, error and update value from the previous attempt, so a retry
        // only shows what the new run finds.
        error = null
        splashErrorTitle = null
        splashShowRetry = false
        splashRetryLoading = false
        splashLanguagePickerVisible = false
        splashDateTimeGateVisible = false
        splashVpnProxyGateVisible = false
        forceUpdateLink = null
        forceUpdateMessage = null
        forceUpdateRequired = false

        scope.launch {
            // Stays Splash on every early return and on error. Only the auth step at the end
            // changes it to Auth or Main.
            var nextRoute = RootRoute.Splash
            try {
                // Uses only the first emission from each store, a one-time snapshot. Later changes
                // are not seen by this run.
                settings = settingsStore.state.first()
                auth = authStore.state.first()
                // The token is copied into the shared snapshot before any network call, so
                // requests made later in this run can use it.
                authSnapshot.token = auth.token
                AppLogger.d(
                    "SplashFlow",
                    "settings/auth loaded | token_present=${auth.token.isNotBlank()} | language=${settings.language.name}",
                )
                // Reads the raw language key straight from DataStore, not from the settings model.
                // This separates a language the user never picked from the default value.
                val selectedLanguage = dataStoreUtil.dataStore.data
                    .first()[stringPreferencesKey(SETTINGS_LANGUAGE_KEY)]
                val languageSelected = !selectedLanguage.isNullOrBlank()
                if (!languageSelected) {
                    // With no stored choice, the in-memory language is forced to English so the
                    // picker itself has a language to display in.
                    settings = settings.copy(language = AppLanguage.English)
                    splashLanguagePickerVisible = true
                    AppLogger.w("SplashFlow", "gate blocked | step=language | reason=not_selected_yet")
                    return@launch
                }
                if (languageSelected) {
                    AppLogger.i("SplashFlow", "gate passed | step=language | selected=$selectedLanguage")
                }

                // Each gate below works the same way. It sets the matching splash flag or error,
                // then returns, and the finally block keeps the route on Splash.
                val dateTimeFullyAuto = isDateTimeFullyAutomatic()
                if (!dateTimeFullyAuto) {
                    splashDateTimeGateVisible = true
                    AppLogger.w("SplashFlow", "gate blocked | step=date_time_auto | reason=manual_mode")
                    return@launch
                }
                AppLogger.i("SplashFlow", "gate passed | step=date_time_auto")

                val hasInternet = hasInternetConnection()
                if (!hasInternet) {
                    // Only the internet gate shows a retry button, since it sets an error title
                    // and message instead of a dedicated gate flag.
                    splashErrorTitle = Strings.splashInternetDisconnectedTitle
                    error = Strings.splashInternetDisconnectedMessage
                    splashShowRetry = true
                    AppLogger.w("SplashFlow", "gate blocked | step=internet | reason=disconnected")
                    return@launch
                }
                AppLogger.i("SplashFlow", "gate passed | step=internet")

                val hasVpnOrProxy = hasVpnOrProxyConnection()
                if (hasVpnOrProxy) {
                    splashVpnProxyGateVisible = true
                    AppLogger.w("SplashFlow", "gate blocked | step=vpn_proxy | reason=active")
                    return@launch
                }
                AppLogger.i("SplashFlow", "gate passed | step=vpn_proxy")

                // From here on, nothing but an exception stops the run until the version check.
                // Device context and IP geolocation feed both the flag and the server log.
                val context = collectAndLogDeviceContext()
                logPreVersionContext(
                    selectedLanguage,
                    hasInternet,
                    hasVpnOrProxy,
                    context.ipGeo,
                    context.snapshot,
                )
                AppLogger.i("SplashFlow", "gate passed | step=device_context")
                // The flag is computed from the device snapshot, IP geolocation and selected
                // language, and stored before anything reads it. Later log lines and the paywall
                // field all read it through isIUser.
                isIUser = persistIUserFlag(context.snapshot, context.ipGeo, selectedLanguage)
                AppLogger.i(
                    "UserInfoFlow",
                    "diag | step=splash_user_info_log | state=before_emit | iuser=${isIUser}",
                )
                AppLogger.i(
                    "UserInfoFlow",
                    "Splash: iuser=${isIUser} | device_platform=${context.snapshot?.platform.orDash()} | device_model=${context.snapshot?.deviceModel.orDash()} | device_os=${context.snapshot?.systemVersion.orDash()} | device_locale=${context.snapshot?.locale.orDash()} | device_timezone=${context.snapshot?.timeZoneId.orDash()} | ip=${context.ipGeo.ip} | country=${context.ipGeo.country} | region=${context.ipGeo.region} | city=${context.ipGeo.city} | source=${context.ipGeo.source}",
                )
                sendUserInfoLogToServer(
                    Strings.serverLogSplashDescription(isIUser),
                    context.snapshot,
                    context.ipGeo.ip,
                    context.ipWhoRaw,
                )
                AppLogger.i(
                    "UserInfoFlow",
                    "diag | step=splash_user_info_log | state=after_emit | iuser=${isIUser}",
                )
                mediaBaseUrl = AppEndpoints.current().mediaBase
                AppLogger.i(
                    "SplashFlow",
                    "launch_mode | iuser=${isIUser} | auth_required=${shouldRequireAuthGate()} | paywall_enabled=${isIUser} | platform=${if (isIosPlatform()) "ios" else "android"}",
                )

                // Only the entry whose title matches the platform name is used, compared without
                // case. For example, "Android" matches "android".
                val versions = repo.versions()
                val platformTitle = if (isIosPlatform()) "ios" else "android"
                val selectedVersion = versions.firstOrNull { it.title.equals(platformTitle, ignoreCase = true) }
                AppLogger.i(
                    "AppController",
                    "VERSION_APP_CHECK platform=$platformTitle local=${appVersionCode()} remote=${selectedVersion?.version} force=${selectedVersion?.force}",
                )
                // An update is offered only when the remote version is strictly higher. For
                // example, remote 42 against local 40 blocks, while 40 against 40 passes.
                if (selectedVersion != null && selectedVersion.version > appVersionCode()) {
                    AppLogger.i("AppController", "VERSION_APP_UPDATE_REQUIRED platform=$platformTitle")
                    AppLogger.w(
                        "SplashFlow",
                        "gate blocked | step=version_update | force=${selectedVersion.force == true} | remote=${selectedVersion.version} | local=${appVersionCode()}",
                    )
                    // force is nullable, so a missing value counts as not forced.
                    val mustForce = selectedVersion.force == true
                    // A blank store link counts as absent, and the direct link is used instead.
                    val storeLink = selectedVersion.googleMarketLink?.takeIf { it.isNotBlank() }
                    val fallbackLink = storeLink ?: selectedVersion.directLink
                    forceUpdateLink = fallbackLink
                    forceUpdateRequired = mustForce
                    // A forced update with a store link gets the store message, a forced update
                    // without one gets the direct message, and anything else gets the
                    // optional-update message.
                    forceUpdateMessage =
                        when {
                            mustForce && storeLink != null -> Strings.updateForceStoreMessage
                            mustForce -> Strings.updateForceDirectMessage
                            else -> Strings.updateAvailableMessage
                        }
                    // Even an optional update stops the run here, so the route stays Splash until
                    // the update prompt is handled.
                    return@launch
                }
                AppLogger.i("SplashFlow", "gate passed | step=version_update")

                // Protected sync run only when auth gate is enabled and token exists.
                if (shouldRequireAuthGate() && auth.token.isBlank()) {
                    AppLogger.w("AppController", "SYNC_GUARD skipped protected sync: token is empty")
                    // Without a token the run sends the user to Auth and does no protected work.
                    // This includes not setting the app version.
                    nextRoute = RootRoute.Auth
                    AppLogger.i("SplashFlow", "bootstrap finished | route=auth")
                } else {
                    // If no entry matched the platform, a default VersionEntity is stored instead.
                    appVersion = selectedVersion ?: VersionEntity()
                    fetchProtectedData(versions)

                    nextRoute = RootRoute.Main
                    splashLanguagePickerVisible = false
                    splashDateTimeGateVisible = false
                    splashVpnProxyGateVisible = false
                    AppLogger.i("SplashFlow", "bootstrap finished | route=main")
                }
            } catch (e: Throwable) {
                // Any failure in the steps above lands here, including a failure in the version
                // request or the protected fetch. The run then shows the network error state with
                // a retry option.
                AppLogger.e("AppController", "APP_ERROR bootstrap", e)
                AppLogger.e("SplashFlow", "bootstrap failed", e)
                applySplashNetworkErrorState()
                splashShowRetry = true
                nextRoute = RootRoute.Splash
            } finally {
                // Runs after every return@launch as well as after errors, so the route is always
                // set and loading is always popped.
                rootRoute = nextRoute
                popNetworkLoading()
                splashRetryLoading = false
                AppLogger.d("SplashFlow", "bootstrap ended | route=${nextRoute.name}")
            }
        }
    }

    /*
     * Handles the splash language choice, settings changes, subscription payment checks and mobile
     * verification. In-memory state such as settings, auth and subscriptionActive is changed at once,
     * and the store writes and repository calls follow in coroutines launched on its scope.
     * Payment requests pass three gates (not isIUser, iOS, already active) that end in the
     * already-active callback. refreshPaymentSnapshot marks gated users as active and otherwise sets
     * subscriptionActive from the server's check. Mobile verification is wrapped in paired push and
     * pop loading calls.
     */
    fun onSplashLanguagePicked(language: AppLanguage) {
        AppLogger.i("SplashFlow", "action | language_selected=${language.name}")
        // The in-memory settings change before the coroutine starts, so the new language applies
        // right away. bootstrap runs only after settingsStore.update has returned in the same
        // coroutine.
        val updated = settings.copy(language = language)
        settings = updated
        splashLanguagePickerVisible = false
        scope.launch {
            settingsStore.update(updated)
            bootstrap()
        }
    }

    fun openDateTimeSettingsFromSplash() {
        AppLogger.i("SplashFlow", "action | open_date_time_settings")
        openDateTimeSettings()
    }

    fun openVpnSettingsFromSplash() {
        AppLogger.i("SplashFlow", "action | open_vpn_settings")
        openVpnSettings()
    }

    fun persistSettings(newValue: SettingsData) {
        // This must be compared before settings is overwritten on the next line, or it would
        // always be false.
        val languageChanged = settings.language != newValue.language
        settings = newValue
        // Only on a language change are the open category, the active listen type and the
        // songs-by-category data reloaded under the new settings. Other changes only persist.
        if (languageChanged) {
            selectedCategoryId?.let { catId ->
                loadCategoryMusic(catId, selectedAuthor)
            }
            listenActiveType?.let { activeType ->
                openListenCategory(activeType)
            }
            rebuildSongsByCategory()
        }
        // The store write runs after the in-memory change and is not awaited by callers.
        scope.launch {
            settingsStore.update(newValue)
        }
    }

    fun refreshPaymentAndSubscriptions(showGlobalLoading: Boolean = true) {
        scope.launch {
            refreshPaymentAndSubscriptionsRoutine(showGlobalLoading)
        }
    }

    /**
     * Re-reads the payment check and the plans (in priority order); the global loading is shown
     * only when asked. A failure is logged and leaves the earlier plans in place.
     */
    private suspend fun refreshPaymentAndSubscriptionsRoutine(showGlobalLoading: Boolean) {
        if (showGlobalLoading) pushNetworkLoading()
        try {
            refreshPaymentSnapshot()
            subscriptions = repo.subscriptions().sortedWith(SubscriptionResponsePriorityComparator())
        } catch (e: Throwable) {
            AppLogger.e("AppController", "APP_ERROR refreshPaymentAndSubscriptions", e)
        } finally {
            if (showGlobalLoading) popNetworkLoading()
        }
    }

    /**
     * Called when a payment deep link returns to the app; always runs a fresh
     * [refreshPaymentAndSubscriptions].
     */
    fun notifyPaymentReturnFromGateway() {
        AppLogger.i("AppController", "PAY_FLOW deep_link payment_done -> refreshPaymentAndSubscriptions")
        refreshPaymentAndSubscriptions(showGlobalLoading = true)
    }

    fun requestSubscriptionPayment(
        plan: SubscriptionResponse,
        onLink: (String) -> Unit,
        onAlreadyActive: () -> Unit,
        onFailure: () -> Unit,
    ) {
        // All three gates call onAlreadyActive, never onFailure. onFailure is reached only from
        // the launched routine.
        if (!isIUser) {
            AppLogger.i("AppController", "PAY_FLOW requestSubscriptionPayment skipped reason=non_iuser")
            onAlreadyActive()
            return
        }
        if (isIosPlatform()) {
            AppLogger.i("AppController", "PAY_FLOW requestSubscriptionPayment skipped reason=ios")
            onAlreadyActive()
            return
        }
        if (subscriptionActive) {
            AppLogger.i("AppController", "PAY_FLOW requestSubscriptionPayment skipped reason=already_active")
            onAlreadyActive()
            return
        }
        scope.launch {
            SubscriptionPaymentRequest(plan, onLink, onFailure, this@AppController)()
        }
    }

    private suspend fun refreshPaymentSnapshot() {
        if (!isIUser || isIosPlatform()) {
            // A synthetic active response sets subscriptionActive to true, so
            // requestSubscriptionPayment also skips these users later.
            lastPaymentCheck = CheckPaymentResponse(active = true)
            subscriptionActive = true
            AppLogger.i("AppController", "PAY_FLOW refreshPaymentSnapshot bypassed active=true")
            return
        }
        // Any exception from checkPayment becomes an inactive response, so a failed check marks
        // the subscription inactive.
        val payment = runCatching { repo.checkPayment() }.getOrDefault(CheckPaymentResponse(active = false))
        lastPaymentCheck = payment
        subscriptionActive = hasConfirmedActiveSubscription(payment)
        AppLogger.i(
            "AppController",
            "PAY_FLOW refreshPaymentSnapshot active=${payment.active} confirmed=${subscriptionActive} " +
                "orderId=${payment.orderId.orEmpty()} trackId=${payment.trackId ?: 0} " +
                "days=${payment.days} expireDate=${payment.expireDate.orEmpty()}",
        )
    }

    /**
     * Trusts the server's `active` flag; only logs a warning when none of the
     * enriched fields (expiry dates, days, price, order or track id) are present yet.
     */
    private fun hasConfirmedActiveSubscription(response: CheckPaymentResponse): Boolean {
        // A null active counts the same as false.
        if (response.active != true) return false
        val hasExpirePersian = !response.expireDatePersian.isNullOrBlank() &&
            response.expireDatePersian != "null"
        val hasExpireGregorian = !response.expireDate.isNullOrBlank() &&
            response.expireDate != "null"
        val hasDays = response.days > 0
        val hasFinalPrice = (response.finalPrice ?: 0L) > 0
        val hasOrder = !response.orderId.isNullOrBlank() || (response.trackId ?: 0L) > 0L
        // Example: active=true, no dates, days=0, finalPrice null, blank orderId and trackId 0
        // make looksLikeFreeTier true. A warning is logged, but the method still returns true.
        val isFreePackage = !hasFinalPrice && !hasOrder
        val looksLikeFreeTier = !hasExpirePersian && !hasExpireGregorian && !hasDays && isFreePackage
        if (looksLikeFreeTier) {
            AppLogger.w("AppController", "PAY_FLOW active=true but no enriched fields yet; trusting server active flag")
        }
        return true
    }

    fun onMobileVerified(mobile: String) {
        val normalizedMobile = normalizeMobile(mobile)
        // The id is created once, before launch, so the same value goes to the server and into the
        // stored auth.
        val verificationId = autoVerificationId()
        scope.launch {
            pushNetworkLoading()
            try {
                runCatching {
                    repo.mobileVerify(
                        MobileVerifyRequest(
                            mobile = normalizedMobile,
                            smsHashCode = smsHashCodeForApi(),
                            verificationId = verificationId,
                        ),
                    )
                    // Auth is replaced and stored only if mobileVerify returned without throwing.
                    // A failure in either step sets error from the exception.
                    val newAuth = auth.copy(
                        mobile = normalizedMobile,
                        verificationId = verificationId,
                    )
                    auth = newAuth
                    authStore.update(newAuth)
                }.onFailure {
                    AppLogger.e("AppController", "APP_ERROR mobileVerify", it)
                    error = extractShortServerMessage(it)
                }
            } finally {
                // finally keeps each pushNetworkLoading paired with a pop, whatever the
                // runCatching block does.
                popNetworkLoading()
            }
        }
    }

    /*
     * Handles OTP login, logout and loading of a category's music into the controller's state.
     * verifyOtp needs the stored mobile number and verification id. It pushes a network-loading
     * marker, calls the repository, copies the returned token, names and avatar into auth, saves them,
     * fetches protected data and switches the root route to Main. logout clears every store and the
     * local data, then resets the token and runs launch preparation and bootstrap again.
     * loadCategoryMusic turns local rows into songs using mediaBaseUrl and the language setting, and
     * onAuthorSelected reuses it.
     */
    fun verifyOtp(otp: String, onDone: () -> Unit) {
        // This check returns before pushNetworkLoading, so a failed check never leaves an
        // unmatched pop.
        if (auth.mobile.isBlank() || auth.verificationId.isBlank()) {
            error = Strings.missingVerificationInfo
            return
        }
        // The finally block below always pops this, whether verification succeeds or throws.
        pushNetworkLoading()
        scope.launch {
            try {
                val loginNetworkResult = repo.otpVerify(
                    OTPVerifyRequest(
                        auth.mobile,
                        otp,
                        auth.verificationId
                    )
                )
                auth = auth.copy(
                    token = loginNetworkResult.token,
                    firstName = loginNetworkResult.fname,
                    lastName = loginNetworkResult.lname,
                    avatar = loginNetworkResult.avatar
                )
                // The token goes into the snapshot and the store before fetchProtectedData and the
                // route change run.
                authSnapshot.token = loginNetworkResult.token
                authStore.update(auth)
                fetchProtectedData()
                rootRoute = RootRoute.Main
                onDone()
            } catch (e: Throwable) {
                AppLogger.e("AppController", "APP_ERROR otpVerify", e)
                error = extractShortServerMessage(e)
            } finally {
                popNetworkLoading()
            }
        }
    }

    fun logout() {
        scope.launch {
            try {
                authStore.clear()
                settingsStore.clear()
                repo.clearAllLocalData()
                dataStoreUtil.wipeAll()
            } catch (e: Throwable) {
                AppLogger.e("AppController", "APP_ERROR logout", e)
            }
            // This runs even when a clear step threw, so the token is always reset and the app
            // starts over.
            authSnapshot.token = ""
            prepareForAppLaunch()
            bootstrap()
        }
    }

    fun loadCategoryMusic(categoryId: Long, author: AuthorName = selectedAuthor) {
        selectedCategoryId = categoryId
        selectedAuthor = author
        var rows = repo.localMusic(categoryId, author, MusicType.NONE)
        // Fall back to all authors when the chosen author has no rows in this category
        if (rows.isEmpty() && author != AuthorName.NONE) {
            rows = repo.localMusic(categoryId, AuthorName.NONE, MusicType.NONE)
        }
        // Rows are sorted by ascending priority. Songs keep that order but drop rows with a null or
        // blank audio link, so with priorities 3, 1, 2 and row 2 blank, musics is 1, 2, 3 and songs holds
        // only 1 and 3.
        musics = rows.sortedWith(MusicEntityPriorityComparator())
        songs = musics.filter { !it.audioFileLink.isNullOrBlank() }.map { it.toSong(mediaBaseUrl, settings.language) }

        if (isNetworkDebugLoggingEnabled()) {
            val rawSample = musics.firstOrNull { !it.audioFileLink.isNullOrBlank() }?.audioFileLink ?: ""
            val streamSample = songs.firstOrNull()?.streamUrl ?: ""
            AppLogger.d("AppController", "MEDIA_AUDIO_SAMPLE rows raw=$rawSample | stream=$streamSample | media_base=$mediaBaseUrl")
        }
        if (isIosPlatform()) {
            val firstRow = musics.firstOrNull()
            val imageSample = firstRow?.let { mediaImageUrl(it.thumbnailLink) }.orEmpty()
            AppLogger.d("AppController", "IOS_ROW_IMAGE_SUMMARY count=${musics.size} sample=$imageSample")
        }
    }

    fun onAuthorSelected(author: AuthorName) {
        selectedAuthor = author
        // With no category chosen yet, the author is only stored and becomes the default for the
        // next loadCategoryMusic call.
        selectedCategoryId?.let { loadCategoryMusic(it, author) }
    }

    fun openListenCategory(type: MusicType) {
        listenActiveType = type
        val localRows = repo.localMusic(parentId = LISTEN_PARENT_ID, authorName = AuthorName.NONE, musicType = type)
            .sortedWith(MusicEntityPriorityComparator())
        listenMusics = localRows
        val usableRows = localRows.filter { !it.audioFileLink.isNullOrBlank() }
        listenSongs = usableRows.map { it.toSong(mediaBaseUrl, settings.language) }

        if (isNetworkDebugLoggingEnabled()) {
            val sample = localRows.firstOrNull { !it.audioFileLink.isNullOrBlank() }
            val sampleRaw = sample?.audioFileLink.orEmpty()
            val sampleStream = listenSongs.firstOrNull()?.streamUrl.orEmpty()
            AppLogger.d(
                "AppController",
                "MEDIA_AUDIO_SAMPLE listen type=${type.name} raw=$sampleRaw | stream=$sampleStream | media_base=${mediaBaseUrl}"
            )
        }
        if (isIosPlatform()) {
            val imageSummary = localRows.firstOrNull()?.let { mediaImageUrl(it.thumbnailLink) } ?: ""
            AppLogger.d(
                "AppController",
                "IOS_LISTEN_IMAGE_SUMMARY type=${type.name} count=${localRows.size} sample=$imageSummary"
            )
        }
    }

    fun clearListenCategory() {
        listenActiveType = null
        listenMusics = emptyList()
        listenSongs = emptyList()
    }

    fun coachAvatarUrl(categoryId: Long, author: AuthorName): String? {
        val url = repo.localMusic(categoryId, author, MusicType.NONE)
            .sortedWith(MusicEntityPriorityComparator())
            .firstOrNull { !it.thumbnailLink.isNullOrBlank() }
            ?.let { mediaUrl(it.thumbnailLink) }
            .orEmpty()
        return url.takeIf { it.isNotBlank() }
    }

    fun mediaUrl(path: String?): String {
        val clean = path?.trim()?.replace("\\", "/").orEmpty()
        if (clean.isBlank()) return ""
        if (clean.startsWith("http://") || clean.startsWith("https://")) return clean
        val base = mediaBaseUrl
        val relative = clean.removePrefix("/")
        if (base.contains("cdn.example:8443/media")) {
            return "$base/${relative.removePrefix("asil/")}"
        }
        val root = Regex("""^https?://[^/]+""").find(base)?.value ?: ""
        return if (relative.startsWith("media/chakavak/")) {
            val serverRoot = root.ifBlank { base.substringBefore("/media/chakavak") }
            "$serverRoot/$relative"
        } else {
            "$base/$relative"
        }
    }

    fun mediaImageUrl(path: String?): String {
        val clean = path?.trim()?.replace("\\", "/").orEmpty()
        if (clean.isBlank()) return ""
        if (clean.startsWith("http://") || clean.startsWith("https://")) return clean
        val base = mediaBaseUrl
        val relative = clean.removePrefix("/")
        if (base.contains("cdn.example:8443/media")) {
            return "$base/${relative.removePrefix("asil/")}"
        }
        val root = Regex("""^https?://[^/]+""").find(base)?.value ?: ""
        return if (relative.startsWith("media/")) {
            val serverRoot = root.ifBlank { base }
            "$serverRoot/$relative"
        } else {
            "$base/$relative"
        }
    }

    fun loadQuestions(isNote: Boolean = false, isRadif: Boolean = false) {
        questionMode = if (isNote) QuestionMode.Note else if (isRadif) QuestionMode.Radif else QuestionMode.Other
        questions = repo.questionsByFlags(isNote = isNote, isRadif = isRadif)
    }

    fun questionsForChallenge(isRadif: Boolean, isNote: Boolean): List<QuestionEntity> {
        questionMode = if (isNote) QuestionMode.Note else if (isRadif) QuestionMode.Radif else QuestionMode.Other
        return repo.questionsByFlags(isNote = isNote, isRadif = isRadif)
            .shuffled()
            .take(20)
            .map { it.copy(answers = it.answers.shuffled()) }
    }

    fun refreshMainData() {
        scope.launch {
            pushNetworkLoading()
            try {
                runCatching { fetchProtectedData() }
                    .onFailure {
                        AppLogger.e("AppController", "APP_ERROR refreshMainData", it)
                        error = null
                    }
            } finally {
                popNetworkLoading()
            }
        }
    }

    private fun rebuildSongsByCategory() {
        songsByCategory = categories.associate { category ->
            val rows = repo.localMusic(category.id, AuthorName.NONE, MusicType.NONE)
                .sortedWith(RebuildSongsByCategoryComparator())
                .filter { !it.audioFileLink.isNullOrBlank() }
                .map { it.toSong(mediaBaseUrl, settings.language) }
            category.id to rows
        }
    }

    fun openDetail(route: DetailRoute) {
        detailRoute = route
    }

    fun closeDetail() {
        detailRoute = DetailRoute.None
    }

    fun clearError() {
        error = null
    }

    fun retrySplash() {
        AppLogger.i(
            "SplashFlow",
            "action | retry | gates=language:${splashLanguagePickerVisible},datetime:${splashDateTimeGateVisible},internet:${splashShowRetry}" +
                "${splashVpnProxyGateVisible},update:${forceUpdateMessage.orEmpty().isNotBlank()}"
        )
        splashRetryLoading = true
        bootstrap()
    }

    fun sendRowsUserInfoLogToServer() {
        scope.launch {
            // Collect the device snapshot on the background dispatcher; a failure leaves it null.
            val snapshot: DeviceSnapshot? = runCatching {
                withContext(Dispatchers.Default) {
                    DeviceSnapshotTask()()
                }
            }.getOrNull()

            val body = Strings.serverLogRowsDescription(isIUser)

            sendUserInfoLogToServer(body, snapshot, "")
        }
    }

    /*
     * Coordinates the splash flow: gate checks, error text for the user, and where the app routes once
     * a step finishes. All asynchronous work runs in the controller's scope.
     */
    /**
     * Only acts while on Main. It sends the user back to Splash when the time or time-zone setting
     * is no longer automatic. The flags are cleared so the date-time gate is the only splash panel
     * shown, with no retry, update or error leftovers.
     */
    fun enforceDateTimeAutoGateOnResume() {
        if (rootRoute != RootRoute.Main) return
        if (isDateTimeFullyAutomatic()) return

        AppLogger.w("SplashFlow", "runtime_gate_blocked | step=date_time_auto | reason=manual_mode_after_resume")
        splashLanguagePickerVisible = false
        splashDateTimeGateVisible = true
        splashVpnProxyGateVisible = false
        splashShowRetry = false
        splashRetryLoading = false
        forceUpdateLink = null
        forceUpdateMessage = null
        forceUpdateRequired = false
        error = null
        splashErrorTitle = null
        rootRoute = RootRoute.Splash
    }

    fun continueWithoutUpdate() {
        if (forceUpdateRequired) {
            AppLogger.w("SplashFlow", "action blocked | continue_without_update | reason=force_update")
            return
        }
        AppLogger.i("SplashFlow", "action | continue_without_update")
        forceUpdateLink = null
        forceUpdateMessage = null
        scope.launch {
            pushNetworkLoading()
            try {
                // A blank token with the auth gate required routes to Auth without fetching
                // protected data.
                if (shouldRequireAuthGate() && auth.token.isBlank()) {
                    AppLogger.w("AppController", "SYNC_GUARD continue without update -> auth required")
                    AppLogger.i("SplashFlow", "continue_without_update finished | route=auth")
                    rootRoute = RootRoute.Auth
                } else {
                    fetchProtectedData()
                    AppLogger.i("SplashFlow", "continue_without_update finished | route=main")
                    rootRoute = RootRoute.Main
                }
            } catch (error: Throwable) {
                AppLogger.e("AppController", "APP_ERROR continueWithoutUpdate", error)
                AppLogger.e("SplashFlow", "continue_without_update failed", error)
                applySplashNetworkErrorState()
                splashShowRetry = true
                rootRoute = RootRoute.Splash
            } finally {
                popNetworkLoading()
            }
        }
    }

    /**
     * Example: " 09123456789 " trims to 11 characters starting with 09, and becomes
     * "+989123456789". Other input is returned trimmed but otherwise unchanged.
     */
    private fun normalizeMobile(raw: String): String {
        val value = raw.trim()
        return if (value.startsWith("09") && value.length == 11) {
            // Because the value starts with "09", the first "0" is the leading digit.
            value.replaceFirst("0", "+98")
        } else {
            value
        }
    }

    /**
     * Returns at most 140 characters of readable server text. Otherwise it falls back to the
     * generic retry message.
     */
    private fun extractShortServerMessage(throwable: Throwable): String {
        val raw = throwable.message.orEmpty().trim()
        if (raw.isBlank()) return Strings.networkRetryMessage

        // Takes the text after "HTTP " (ApiService's "HTTP 400 on <url>: <body>"). Without "HTTP "
        // the result is empty, so the fallback is returned.
        val cleaned = raw
            .substringAfter("HTTP ", "")
            .trim()

        // Example: "Error: HTTP 400 {\"message\":\"Invalid code\"}" cleans to "400 {...}" and
        // captures "Invalid code".
        val fromJson = Regex("\"(?:message|detail|error|msg)\"\\s*:\\s*\"([^\"]+)\"")
            .find(cleaned)
            ?.groupValues
            ?.getOrNull(1)

        // Uses only the first line, strips quotes and collapses whitespace runs to single spaces.
        val line = (fromJson ?: cleaned)
            .lineSequence()
            .firstOrNull()
            .orEmpty()
            .trim()
            .trim('"')
            .replace(Regex("\\s+"), " ")

        if (line.isBlank()) return Strings.networkRetryMessage
        if (isTechnicalErrorMessage(line)) return Strings.networkRetryMessage
        return line.take(140)
    }

    /**
     * Returns true for text that looks like a library, transport or parser message, so it is never
     * shown to users. Matching is case-insensitive through the lowercased copy.
     */
    private fun isTechnicalErrorMessage(message: String): Boolean {
        val normalized = message.trim()
        if (normalized.isBlank()) return true

        val lower = normalized.lowercase()
        val technicalKeywords = listOf(
            "exception",
            "illegalstate",
            "stacktrace",
            "ktor",
            "nsurlerror",
            "ssl",
            "tls",
            "timeout",
            "timed out",
            "failed to connect",
            "unable to",
            "connection reset",
            "econnreset",
            "handshake",
            "http ",
            "https://",
            "http://",
            "status=",
            "code=",
            "host",
            "socket",
            "json",
            "parse",
            "serialization",
            "serializer",
            "request",
            "response",
            "expected",
            "received",
            "byte",
            "bytes",
            "eof",
            "end of input",
            "nullpointer",
            "illegal argument",
            "illegalargument",
            "unknownhost",
            "network is unreachable",
            "channel",
            "stream",
        )

        // Substring matching is broad, for example "request" rejects "Bad Request" and "host"
        // rejects "ghost".
        if (technicalKeywords.any { lower.contains(it) }) return true

        // Hide raw payload/json/status-like strings.
        if (normalized.contains("{") || normalized.contains("}") || normalized.contains("[") || normalized.contains("]")) {
            return true
        }
        // Catches forms like "HTTP 500" or "http500".
        if (Regex("(?i)\\bhttp\\s*\\d{3}\\b").containsMatchIn(normalized)) return true
        if (Regex("(?i)\\b\\w+exception\\b").containsMatchIn(normalized)) return true
        if (Regex("(?i)expected\\s+\\d+\\s+bytes?.*received\\s+\\d+\\s+bytes?").containsMatchIn(normalized)) return true
        if (Regex("(?i)\\b(?:line|column|offset)\\s*\\d+\\b").containsMatchIn(normalized)) return true

        return false
    }

    /**
     * Any name without "Android" maps to "ios".
     */
    private fun verificationIdPlatformPrefix(): String {
        val platformName = getPlatform().name
        return when {
            platformName.contains("Android", ignoreCase = true) -> "android"
            platformName.contains("iPadOS", ignoreCase = true) -> "ios"
            platformName.contains("iOS", ignoreCase = true) -> "ios"
            platformName.contains("iPhone OS", ignoreCase = true) -> "ios"
            else -> "ios"
        }
    }

    private fun smsHashCodeForApi(): String {
        // Blank or whitespace-only hashes become "---", so the field is never empty.
        return getSmsHashCode().trim().ifBlank { "---" }
    }

    private fun autoVerificationId(): String {
        // Example result: "android-1700000000000-123456". The random part is always six digits.
        return "${verificationIdPlatformPrefix()}-${currentMilliSecond()}-${Random.nextInt(100000, 999999)}"
    }

    private fun isIosPlatform(): Boolean {
        // Unlike the prefix chooser, "iPadOS" does not match here.
        return getPlatform().name.contains("iOS", ignoreCase = true)
    }

    private fun hasInternetConnection(): Boolean {
        // A probe that throws counts as offline.
        return runCatching { isInternetConnected() }.getOrDefault(false)
    }

    private fun hasVpnOrProxyConnection(): Boolean {
        // A probe that throws counts as no VPN or proxy.
        return runCatching { isVpnOrProxyActive() }.getOrDefault(false)
    }

    /**
     * Both settings must be automatic. A failing probe counts as manual, which keeps the gate
     * closed.
     */
    private fun isDateTimeFullyAutomatic(): Boolean {
        val autoTime = runCatching { isAutoTimeEnabled() }.getOrDefault(false)
        val autoTimeZone = runCatching { isAutoTimeZoneEnabled() }.getOrDefault(false)
        return autoTime && autoTimeZone
    }

    /**
     * Picks the title and message by checking connectivity at the moment of failure: "connection
     * failed" when online, "internet disconnected" otherwise.
     */
    private fun applySplashNetworkErrorState() {
        if (hasInternetConnection()) {
            splashErrorTitle = Strings.splashConnectionFailedTitle
            error = Strings.splashConnectionFailedMessage
            AppLogger.w("SplashFlow", "network_error_state | type=connection_failed")
        } else {
            splashErrorTitle = Strings.splashInternetDisconnectedTitle
            error = Strings.splashInternetDisconnectedMessage
            AppLogger.w("SplashFlow", "network_error_state | type=internet_disconnected")
        }
    }

    /*
     * Gathers a device snapshot and IP geolocation during the splash flow, logging each step under the
     * "SplashFlow" tag. collectAndLogDeviceContext runs the sequence: the snapshot first, then the
     * ipWho lookup, then the ipInfo lookup only if ipWho came back blank. resolveIpGeo then merges the
     * two raw JSON bodies into an IpGeoSummary. A resolved summary is written to the cache, and an
     * unresolved one is replaced by the cached copy when one exists. logPreVersionContext is a
     * separate logging helper that prints missing device fields as "-".
     */
    // Startup code that gathers device details and IP geolocation, logs them,
    // and falls back to cached geolocation.
    /**
     * Every step's exceptions are caught and logged as warnings, so the method always returns a
     * result; a failed part comes back as null or as "-" fields.
     */
    private suspend fun collectAndLogDeviceContext(): DeviceContextResult {
        AppLogger.i("SplashFlow", "step=device_context | action=start")

        // A null snapshot means collection threw; the logging below then skips it, and the result
        // carries null.
        val snapshot =
            runCatching { withContext(Dispatchers.Default) { TakeDeviceSnapshot()() } }
                .onFailure { error ->
                    AppLogger.w(
                        "SplashFlow",
                        "step=device_context | action=device_snapshot_failed | reason=${error.message.orEmpty()}",
                    )
                }
                .getOrNull()

        if (snapshot != null) {
            AppLogger.i(
                "SplashFlow",
                "device_snapshot | platform=${snapshot.platform} | model=${snapshot.deviceModel.orEmpty()} | os=${snapshot.systemVersion.orEmpty()} | locale=${snapshot.locale.orEmpty()} | timezone=${snapshot.timeZoneId.orEmpty()}",
            )
        }

        val ipWho =
            runCatching { withContext(Dispatchers.Default) { FetchIpWhoRaw()() } }
                .onFailure { error ->
                    AppLogger.w(
                        "SplashFlow",
                        "step=device_context | action=ipwho_failed | reason=${error.message.orEmpty()}",
                    )
                }
                .getOrNull()
        // Logs only whether a body arrived and its length, never its content.
        AppLogger.i(
            "SplashFlow",
            "step=device_context | source=ipwho | received=${!ipWho.isNullOrBlank()} | size=${ipWho?.length ?: 0}",
        )

        // The second service is only asked when the first one returned nothing usable.
        val ipInfo =
            if (ipWho.isNullOrBlank()) {
                runCatching { withContext(Dispatchers.Default) { FetchIpInfoRaw()() } }
                    .onFailure { error ->
                        AppLogger.w(
                            "SplashFlow",
                            "step=device_context | action=ipinfo_failed | reason=${error.message.orEmpty()}",
                        )
                    }
                    .getOrNull()
            } else {
                null
            }
        // This uses the same condition as the fetch above, so the ipinfo line is logged exactly
        // when that request was attempted.
        if (ipWho.isNullOrBlank()) {
            AppLogger.i(
                "SplashFlow",
                "step=device_context | source=ipinfo | received=${!ipInfo.isNullOrBlank()} | size=${ipInfo?.length ?: 0}",
            )
        }

        // If ipWho is non-blank but not a JSON object, ipInfo was never fetched, so both parse to
        // null and source becomes "none".
        val resolved = resolveIpGeo(ipWho = ipWho, ipInfo = ipInfo)
        val ipGeo =
            if (resolved.source != "none") {
                // Any object that parses counts as resolved, so a body of "{}" gives "-" in every
                // field with source "ipwho" and still overwrites the cache.
                storeCachedIpGeo(resolved)
                resolved
            } else {
                readCachedIpGeo()?.let { cached ->
                    AppLogger.w(
                        "SplashFlow",
                        "step=device_context | action=ip_geo_fallback_cached | cached_source=${cached.source}",
                    )
                    // The source is relabelled so logs and callers can tell a stored value from a
                    // fresh lookup; the original source appears only in the warning above.
                    cached.copy(source = "cached")
                } ?: run {
                    AppLogger.w(
                        "SplashFlow",
                        "step=device_context | action=ip_geo_unavailable | reason=external_services_blocked_or_unreachable",
                    )
                    // With no cache, the all-"-" summary with source "none" is returned as is.
                    resolved
                }
            }

        AppLogger.i(
            "SplashFlow",
            "ip_geo | source=${ipGeo.source} | ip=${ipGeo.ip} | country=${ipGeo.country} | region=${ipGeo.region} | city=${ipGeo.city}",
        )
        AppLogger.i("SplashFlow", "step=device_context | action=done")

        // The raw ipWho body is passed on only when it is non-blank; the ipInfo body is never
        // returned.
        return DeviceContextResult(
            snapshot,
            ipGeo,
            ipWho?.takeIf { it.isNotBlank() },
        )
    }

    private fun logPreVersionContext(
        selectedLanguage: String,
        internetConnected: Boolean,
        vpnOrProxyActive: Boolean,
        ipGeo: IpGeoSummary,
        snapshot: DeviceSnapshot?,
    ) {
        AppLogger.i(
            "SplashFlow",
            "pre_version_context | lang=$selectedLanguage | net=$internetConnected | vpn_proxy=$vpnOrProxyActive | ip=${ipGeo.ip} | country=${ipGeo.country} | region=${ipGeo.region} | source=${ipGeo.source} | device_platform=${snapshot?.platform.orDash()} | device_model=${snapshot?.deviceModel.orDash()} | device_os=${snapshot?.systemVersion.orDash()} | device_locale=${snapshot?.locale.orDash()} | device_timezone=${snapshot?.timeZoneId.orDash()} | app_version=${snapshot?.appVersion.orDash()} | app_build=${snapshot?.appBuild.orDash()}",
        )
    }

    private fun resolveIpGeo(
        ipWho: String?,
        ipInfo: String?,
    ): IpGeoSummary {
        val whoObject = parseJsonObject(ipWho)
        val infoObject = parseJsonObject(ipInfo)
        val ip =
            string(whoObject, "ip")
                ?: string(infoObject, "ip")
                ?: "-"
        val country =
            string(whoObject, "country")
                ?: string(infoObject, "country")
                ?: "-"
        val region =
            string(whoObject, "region")
                ?: string(infoObject, "region")
                ?: "-"
        val city =
            string(whoObject, "city")
                ?: string(infoObject, "city")
                ?: "-"
        val source =
            when {
                whoObject != null -> "ipwho"
                infoObject != null -> "ipinfo"
                else -> "none"
            }
        return IpGeoSummary(
            ip = ip,
            country = country,
            region = region,
            city = city,
            source = source,
        )
    }

    /**
     * Null or blank input, a parse error and a non-object root all become null, so callers never
     * see an exception from parsing.
     */
    private fun parseJsonObject(raw: String?): JsonObject? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            Json.parseToJsonElement(raw).jsonObject
        }.getOrNull()
    }

    private fun string(
        obj: JsonObject?,
        key: String,
    ): String? {
        if (obj == null) return null
        val element = obj[key]?.jsonPrimitive ?: return null
        // JSON null and blank strings both become null, so the caller's ?: chain moves on to the
        // next source; numbers and booleans come back as their text.
        return element.contentOrNull?.takeIf { it.isNotBlank() }
    }

    /**
     * Used for log fields, so null and blank values print alike as "-".
     */
    private fun String?.orDash(): String = this?.takeIf { it.isNotBlank() } ?: "-"

	/**
	 * iUser = true فقط وقتی:
	 * - Android: تاریخ/زمان خودکار فعال باشد و timezone شامل tehran باشد
	 * - iOS: IP ایرانی باشد (کشور/منطقه شامل iran یا شهر شامل tehran)،
	 *   یا زبان persian/farsi/fa باشد و timezone شامل tehran باشد
	 * سایر پلتفرم‌ها: false
	 *
	 * نتیجه در DataStore با کلید iuser ذخیره می‌شود؛
	 * endpointها با AppEndpoints.selectByIUser انتخاب می‌شوند.
	 */
	private suspend fun persistIUserFlag(
		snapshot: DeviceSnapshot?,
		ipGeo: IpGeoSummary,
		selectedLanguage: String,
	): Boolean {
		// A null snapshot turns platform and time zone into empty strings, so neither platform
		// check matches and the flag comes out false.
		val platform = (snapshot?.platform ?: "").lowercase(Locale.ROOT)
		val timeZone = (snapshot?.timeZoneId ?: "").lowercase(Locale.ROOT)
		val language = selectedLanguage.lowercase(Locale.ROOT)
		val country = ipGeo.country.lowercase(Locale.ROOT)
		val region = ipGeo.region.lowercase(Locale.ROOT)
		val city = ipGeo.city.lowercase(Locale.ROOT)
		val timeZoneLower = timeZone.lowercase(Locale.ROOT)
		val autoDateTime = isDateTimeFullyAutomatic()
		val isAndroid = platform.contains("android")
		val isIos = platform.contains("ios")
		// Only country and region are checked for "iran"; city is checked only for "tehran", so
		// "Iran" as a country or "Tehran" as a city is enough.
		val ipInIran = country.contains("iran") || region.contains("iran") || city.contains("tehran")
		// "fa" and "fa-IR" (lowered to "fa-ir") both match, as does any tag containing "persian"
		// or "farsi".
		val persianLanguage = language.contains("persian") ||
			language.contains("farsi") ||
			language == "fa" ||
			language.startsWith("fa-")
		val tehranTimeZone = timeZoneLower.contains("tehran")
		// Since && binds tighter than ||, an iOS device with language "fa" and zone "Asia/Tehran"
		// is flagged even if its IP country is elsewhere; Android ignores IP and language
		// entirely.
		val iUser = if (isAndroid) {
			autoDateTime && tehranTimeZone
		} else {
			isIos && (ipInIran || persianLanguage && tehranTimeZone)
		}
		val endpoints = AppEndpoints.selectByIUser(iUser)
		// The returned flag does not depend on whether this write succeeded; the outcome only
		// appears in the log.
		val stored: Boolean = dataStoreUtil.writeSecure(IUSER_DATASTORE_KEY, iUser.toString())
		AppLogger.i(
			"SplashFlow",
			"step=iuser_flag | value=$iUser | platform=${snapshot?.platform.orDash()} | auto_date_time=$autoDateTime" +
				" | timezone=${snapshot?.timeZoneId.orDash()} | selected_language=${selectedLanguage.ifBlank { "-" }}" +
				" | ip_country=${ipGeo.country} | ip_region=${ipGeo.region} | ip_city=${ipGeo.city}" +
				" | api_base=${endpoints.apiBase} | stored=$stored"
		)
		return iUser
	}

	private fun shouldRequireAuthGate(): Boolean = isIUser

	/**
	 * Each field is saved in its own edit transaction, so a failure partway through leaves the
	 * earlier fields updated and the later ones unchanged.
	 */
	private suspend fun storeCachedIpGeo(summary: IpGeoSummary) {
		val ipKey = stringPreferencesKey(IP_GEO_CACHE_IP_KEY)
		dataStoreUtil.dataStore.edit { it[ipKey] = summary.ip }
		val countryKey = stringPreferencesKey(IP_GEO_CACHE_COUNTRY_KEY)
		dataStoreUtil.dataStore.edit { it[countryKey] = summary.country }
		val regionKey = stringPreferencesKey(IP_GEO_CACHE_REGION_KEY)
		dataStoreUtil.dataStore.edit { it[regionKey] = summary.region }
		val cityKey = stringPreferencesKey(IP_GEO_CACHE_CITY_KEY)
		dataStoreUtil.dataStore.edit { it[cityKey] = summary.city }
		val sourceKey = stringPreferencesKey(IP_GEO_CACHE_SOURCE_KEY)
		dataStoreUtil.dataStore.edit { it[sourceKey] = summary.source }
	}

    /*
     * Reads the cached IP-geolocation fields from DataStore preferences into an IpGeoSummary, and
     * picks the app label for server logs from a device snapshot's platform, falling back to the
     * running platform.
     */
    private suspend fun readCachedIpGeo(): IpGeoSummary? {
        // Each field is a separate one-shot read through first(), so the five values may come from
        // different preference snapshots if a write lands between them.
        val ip = dataStoreUtil.dataStore.data.map { it[stringPreferencesKey(IP_GEO_CACHE_IP_KEY)] }.first().orDash()
        val country = dataStoreUtil.dataStore.data.map { it[stringPreferencesKey(IP_GEO_CACHE_COUNTRY_KEY)] }.first().orDash()
        val region = dataStoreUtil.dataStore.data.map { it[stringPreferencesKey(IP_GEO_CACHE_REGION_KEY)] }.first().orDash()
        val city = dataStoreUtil.dataStore.data.map { it[stringPreferencesKey(IP_GEO_CACHE_CITY_KEY)] }.first().orDash()
        val source = dataStoreUtil.dataStore.data.map { it[stringPreferencesKey(IP_GEO_CACHE_SOURCE_KEY)] }.first().orDash()

        // Nothing cached for the location fields; the source alone is not worth reporting
        if (listOf(ip, country, region, city).all { it == "-" }) return null
        // The source is passed through as read, even when it is only "-".
        return IpGeoSummary(ip, country, region, city, source)
    }

    /**
     * Lowercasing with Locale.ROOT keeps the match independent of the device locale, so "iOS"
     * gives "ios-chakavak".
     */
    private fun appNameForServerLog(snapshot: DeviceSnapshot?): String {
        // The snapshot's platform wins; the running platform is the fallback
        when (snapshot?.platform.orEmpty().lowercase(Locale.ROOT)) {
            "android" -> return "android-chakavak"
            "ios" -> return "ios-chakavak"
        }
        // Reached for a null snapshot or an unrecognised platform; a null snapshot on an
        // unrecognised platform gives "chakavak".
        return when (getPlatformName().lowercase(Locale.ROOT)) {
            "android" -> "android-chakavak"
            "ios" -> "ios-chakavak"
            else -> "chakavak"
        }
    }

    /*
     * Gathers app-level work over MainRepository: sending a user and device diagnostic record to the
     * server, resetting navigation to the Rows tab, and loading session-only data. The log path merges
     * optional DeviceSnapshot fields with auth values, then inserts through the repository and logs
     * the outcome locally. The data path runs in a fixed order: payments refresh, versioned sync, then
     * subscriptions, products and category music.
     */
    private suspend fun sendUserInfoLogToServer(
        description: String,
        snapshot: DeviceSnapshot?,
        ipAddress: String?,
        lastName: String? = null,
    ) {
        // A blank override falls back to the signed-in user's last name
        val safeLastName = lastName?.takeIf { it.isNotBlank() } ?: auth.lastName
        // Both androidVersion and sdk take systemVersion; versionName uses appVersionName() only
        // when the snapshot value comes back blank.
        val request = AppLogRequest(
            androidVersion = apiField(snapshot?.systemVersion),
            appName = appNameForServerLog(snapshot),
            brand = apiField(snapshot?.deviceName),
            description = apiField(description),
            fcmToken = "",
            firstName = apiField(auth.firstName),
            ipAddress = apiField(ipAddress),
            lastName = apiField(safeLastName),
            locale = apiField(snapshot?.locale),
            manufacture = apiField(snapshot?.hardwareModel),
            mobile = apiField(auth.mobile),
            model = apiField(snapshot?.deviceModel),
            sdk = apiField(snapshot?.systemVersion),
            seenAd = false,
            timeZone = apiField(snapshot?.timeZoneId),
            token = apiField(auth.token),
            versionCode = appVersionCode().toString(),
            versionName = apiField(snapshot?.appVersion).ifBlank { apiField(appVersionName()) },
        )
        // Insert failures are logged and swallowed, so callers never see an error from sending the
        // log.
        runCatching {
            repo.insertAppLog(request)
            AppLogger.i(
                "UserInfoFlow",
                "diag | step=server_log_insert | state=success | description=" + request.description,
            )
        }.onFailure { e ->
            AppLogger.e(
                "UserInfoFlow",
                "diag | step=server_log_insert | state=failed | description=" + request.description,
                e,
            )
        }
    }

    /**
     * Resets both this controller's tab and detail route and the shared NavigationState, clearing
     * every back target so no stale back step survives.
     */
    private fun resetUiNavigationState() {
        currentTab = NavTab.Rows
        detailRoute = DetailRoute.None
        NavigationState.currentTab = NavTab.Rows
        NavigationState.pendingMainTab = null
        NavigationState.isPlayerFullScreen = false
        NavigationState.rowsCategoryDetailBack = null
        NavigationState.listenTabBack = null
        NavigationState.challengeTabBack = null
        NavigationState.tabSubPageBack = null
    }

    /**
     * Passing remoteVersions skips a second repo.versions() call when the caller already has them.
     */
    private suspend fun fetchProtectedData(remoteVersions: List<VersionEntity>? = null) {
        refreshPaymentSnapshot()
        val versions = remoteVersions ?: repo.versions()
        syncVersionedCoreData(versions)
        subscriptions = repo.subscriptions().sortedWith(FetchProtectedDataComparator())
        terms = repo.localProducts(ProductType.TERMS)
        coaches = repo.localProducts(ProductType.COACH)
        instruments = repo.localProducts(ProductType.INSTRUMENT)
        // Keep the current category, or fall back to the first one available
        val selectedCategory = selectedCategoryId ?: categories.firstOrNull()?.id
        selectedCategoryId = selectedCategory
        selectedCategoryId?.let { loadCategoryMusic(it, selectedAuthor) }
        // Questions and songs-by-category are rebuilt last, after the category music has loaded.
        loadQuestions()
        rebuildSongsByCategory()
    }

    /*
     * Decides, section by section, whether category, music and question data must be refetched through
     * MainRepository, comparing remote versions with version strings kept in DataStore preferences.
     * The sections run in a fixed order: category, then music, then question. Each one is evaluated,
     * then either reused or refreshed, and a new version is written only after a refresh. Categories
     * are the only section also kept in controller state. On iOS the per-section logs are skipped and
     * one combined summary is logged at the end.
     */
    // Refreshes each core section only when its remote version requires it, storing the new version afterwards.
    private suspend fun syncVersionedCoreData(versions: List<VersionEntity>) {
        // A lookup can yield null when the list has no entry for that name. A null version can
        // still lead to a refresh, but nothing is then stored, so the section is evaluated again
        // on the next sync.
        val categoryVersion = findVersion(versions, "category")
        val musicVersion = findVersion(versions, "music")
        val questionVersion = findVersion(versions, "question")
        // Computed once so every logging branch below agrees on the platform.
        val isIos = isIosPlatform()

        // CATEGORY
        val categorySync = evaluateSectionSync(
            localVersionKey = VERSION_KEY_CATEGORY,
            remoteVersion = categoryVersion,
            hasLocalData = repo.hasCategories(),
        )
        if (!isIos) {
            AppLogger.d(
                "AppController",
                "SYNC_VERSION category local=${categorySync.localVersion} remote=${categorySync.remoteVersion} " +
                    "hasLocal=${categorySync.hasLocalData} refresh=${categorySync.shouldRefresh}",
            )
        }

        // Both branches set the category list, so controller state holds categories whether they
        // came from the local store or from the network.
        if (!categorySync.shouldRefresh) {
            categories = repo.localCategories()
            if (!isIos) {
                AppLogger.d("AppController", "SYNC_DB category reused localCount=${categories.size}")
            }
        } else {
            categories = repo.refreshCategories()
            // The key is written only after the refresh call returns. If the refresh throws, the
            // old stored version stays and the section is re-evaluated next time.
            if (categoryVersion != null) {
                dataStoreUtil.dataStore.edit {
                    it[stringPreferencesKey(VERSION_KEY_CATEGORY)] = categoryVersion.toString()
                }
            }
            if (!isIos) {
                AppLogger.d("AppController", "SYNC_VERSION category stored=$categoryVersion")
            }
        }

        // MUSIC
        val musicSync = evaluateSectionSync(
            localVersionKey = VERSION_KEY_MUSIC,
            remoteVersion = musicVersion,
            hasLocalData = repo.hasMusic(),
        )
        if (!isIos) {
            AppLogger.d(
                "AppController",
                "SYNC_VERSION music local=${musicSync.localVersion} remote=${musicSync.remoteVersion} " +
                    "hasLocal=${musicSync.hasLocalData} refresh=${musicSync.shouldRefresh}",
            )
        }
        // Music is not loaded into controller state here, so reusing local data means doing
        // nothing beyond logging.
        if (!musicSync.shouldRefresh) {
            if (!isIos) {
                AppLogger.d("AppController", "SYNC_DB music reused local=true")
            }
        } else {
            // The refresh result is not used; only the stored version records that the refresh
            // took place.
            repo.refreshMusic()
            if (musicVersion != null) {
                dataStoreUtil.dataStore.edit {
                    it[stringPreferencesKey(VERSION_KEY_MUSIC)] = musicVersion.toString()
                }
            }
            if (!isIos) {
                AppLogger.d("AppController", "SYNC_VERSION music stored=$musicVersion")
            }
        }

        // QUESTION
        val questionSync = evaluateSectionSync(
            localVersionKey = VERSION_KEY_QUESTION,
            remoteVersion = questionVersion,
            hasLocalData = repo.hasQuestions(),
        )
        if (!isIos) {
            AppLogger.d(
                "AppController",
                "SYNC_VERSION question local=${questionSync.localVersion} remote=${questionSync.remoteVersion} " +
                    "hasLocal=${questionSync.hasLocalData} refresh=${questionSync.shouldRefresh}",
            )
        }
        if (!questionSync.shouldRefresh) {
            if (!isIos) {
                AppLogger.d("AppController", "SYNC_DB question reused local=true")
            }
        } else {
            repo.refreshQuestions()
            if (questionVersion != null) {
                dataStoreUtil.dataStore.edit {
                    it[stringPreferencesKey(VERSION_KEY_QUESTION)] = questionVersion.toString()
                }
            }
            if (!isIos) {
                AppLogger.d("AppController", "SYNC_VERSION question stored=$questionVersion")
            }
        }

        // Reads the versions back from DataStore after all writes. For example, if category was
        // refreshed with remote version 5, the logged local value is 5.
        if (isIos) {
            // A missing key, or text that toInt cannot parse, becomes null instead of failing the
            // sync.
            val categoryLocalVersion = dataStoreUtil.dataStore.data
                .first()[stringPreferencesKey(VERSION_KEY_CATEGORY)]
                ?.let { raw -> runCatching { raw.toInt() }.getOrNull() }
            val musicLocalVersion = dataStoreUtil.dataStore.data
                .first()[stringPreferencesKey(VERSION_KEY_MUSIC)]
                ?.let { raw -> runCatching { raw.toInt() }.getOrNull() }
            val questionLocalVersion = dataStoreUtil.dataStore.data
                .first()[stringPreferencesKey(VERSION_KEY_QUESTION)]
                ?.let { raw -> runCatching { raw.toInt() }.getOrNull() }

            // Counts are logged only, alongside each section's refresh decision, to show what the
            // local store holds after syncing.
            val categoryCount = repo.categoryCount()
            val musicCount = repo.musicCount()
            val questionCount = repo.questionCount()

            AppLogger.d(
                "AppController",
                "IOS_SYNC_SUMMARY category(count=$categoryCount,local=$categoryLocalVersion,remote=$categoryVersion," +
                    "refresh=${categorySync.shouldRefresh}) " +
                    "music(count=$musicCount,local=$musicLocalVersion,remote=$musicVersion," +
                    "refresh=${musicSync.shouldRefresh}) " +
                    "question(count=$questionCount,local=$questionLocalVersion,remote=$questionVersion," +
                    "refresh=${questionSync.shouldRefresh})",
            )
        }
    }

    /*
     * Decides whether a locally cached section needs a refresh by comparing a version string stored in
     * DataStore preferences with a remote version number. The result is packed into SectionSync, and
     * findVersion picks a remote version from a VersionEntity list by title.
     */
    private suspend fun evaluateSectionSync(
        localVersionKey: String,
        remoteVersion: Int?,
        hasLocalData: Boolean
    ): SectionSync {
        /**
         * With no local data a refresh is always requested, even when remoteVersion is null, and
         * DataStore is not read.
         */
        if (!hasLocalData) {
            return SectionSync(
                shouldRefresh = true,
                localVersion = null,
                remoteVersion = remoteVersion,
                hasLocalData = false
            )
        }
        val key = stringPreferencesKey(localVersionKey)
        /**
         * first() takes a single snapshot of the preferences instead of observing later changes.
         */
        val stored: String? = dataStoreUtil.dataStore.data.map { it[key] }.first()
        // A stored value that cannot be parsed counts as no local version.
        val localVersion: Int? = stored?.let {
            try {
                it.toInt()
            } catch (e: Throwable) {
                null
            }
        }
        /**
         * A null remote version never triggers a refresh, but any mismatch does: local 3 with
         * remote 4 refreshes, and so does local null with remote 4.
         */
        val needsRefresh = remoteVersion != null && (localVersion == null || localVersion != remoteVersion)
        return SectionSync(
            shouldRefresh = needsRefresh,
            localVersion = localVersion,
            remoteVersion = remoteVersion,
            hasLocalData = true
        )
    }

    private fun findVersion(versions: List<VersionEntity>, title: String): Int? {
        // Returns the version of the first title match, ignoring case, or null when nothing
        // matches.
        return versions.find { it.title.equals(title, ignoreCase = true) }?.version
    }
}
