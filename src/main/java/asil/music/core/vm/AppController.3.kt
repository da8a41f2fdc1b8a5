/*
 * Runs the app's startup sequence. It clears the splash screen state, then checks a fixed series
 * of gates in order: language, automatic date and time, internet, VPN or proxy, device context,
 * app version and auth. Any gate that fails updates the splash state and stops the run. The
 * finally block always sets the root route, Splash unless the run reached Auth or Main, and
 * releases the loading state. Retrying means calling bootstrap again.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.PreferencesKeys
import asil.music.core.auth.appVersionCode
import asil.music.core.di.AppEndpoints
import asil.music.core.di.AuthStoreSnapshot
import asil.music.core.model.VersionEntity
import asil.music.core.nav.RootRoute
import asil.music.core.repository.MainRepository
import asil.music.core.store.AuthStore
import asil.music.core.store.SettingsStore
import asil.music.settings.AppLanguage
import asil.music.strings.Strings
import com.evvaNor.DataStoreUtil
import com.taltetec.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Reads settings and auth from the injected stores and version data from the repository. All
 * startup work runs on the supplied scope, and the scope owns the coroutine's lifetime.
 */
class AppController(
    private val repo: MainRepository,
    private val authStore: AuthStore,
    private val settingsStore: SettingsStore,
    private val dataStoreUtil: DataStoreUtil,
    private val authSnapshot: AuthStoreSnapshot,
    private val scope: CoroutineScope,
) {
    /**
     * Null until a bootstrap run gets past the device-context step. A run blocked at an earlier
     * gate leaves any earlier value unchanged.
     */
    private var mediaBaseUrl: String? = null

    fun bootstrap() {
        // These two calls run before the loading check, so even a skipped call sends the UI back
        // to the splash route.
        resetUiNavigationState()
        setRootRoute(RootRoute.Splash)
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
        setError(null)
        setSplashErrorTitle(null)
        setSplashShowRetry(false)
        setSplashRetryLoading(false)
        setSplashLanguagePickerVisible(false)
        setSplashDateTimeGateVisible(false)
        setSplashVpnProxyGateVisible(false)
        setForceUpdateLink(null)
        setForceUpdateMessage(null)
        setForceUpdateRequired(false)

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
                authSnapshot.setToken(auth.token)
                AppLogger.d(
                    "SplashFlow",
                    "settings/auth loaded | token_present=${auth.token.isNotBlank()} | language=${settings.language.name}",
                )
                // Reads the raw language key straight from DataStore, not from the settings model.
                // This separates a language the user never picked from the default value.
                val selectedLanguage = dataStoreUtil.dataStore.data
                    .first()[PreferencesKeys.stringKey("language")]
                val languageSelected = !selectedLanguage.isNullOrBlank()
                if (!languageSelected) {
                    // With no stored choice, the in-memory language is forced to English so the
                    // picker itself has a language to display in.
                    settings = settings.copy(language = AppLanguage.English)
                    setSplashLanguagePickerVisible(true)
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
                    setSplashDateTimeGateVisible(true)
                    AppLogger.w("SplashFlow", "gate blocked | step=date_time_auto | reason=manual_mode")
                    return@launch
                }
                AppLogger.i("SplashFlow", "gate passed | step=date_time_auto")

                val hasInternet = hasInternetConnection()
                if (!hasInternet) {
                    // Only the internet gate shows a retry button, since it sets an error title
                    // and message instead of a dedicated gate flag.
                    setSplashErrorTitle(Strings.splashInternetDisconnectedTitle)
                    setError(Strings.splashInternetDisconnectedMessage)
                    setSplashShowRetry(true)
                    AppLogger.w("SplashFlow", "gate blocked | step=internet | reason=disconnected")
                    return@launch
                }
                AppLogger.i("SplashFlow", "gate passed | step=internet")

                val hasVpnOrProxy = hasVpnOrProxyConnection()
                if (hasVpnOrProxy) {
                    setSplashVpnProxyGateVisible(true)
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
                setIUser(persistIUserFlag(context.snapshot, context.ipGeo, selectedLanguage))
                AppLogger.i(
                    "UserInfoFlow",
                    "diag | step=splash_user_info_log | state=before_emit | iuser=${isIUser()}",
                )
                AppLogger.i(
                    "UserInfoFlow",
                    "Splash: iuser=${isIUser()} | device_platform=${context.snapshot?.platform.orDash()} | device_model=${context.snapshot?.deviceModel.orDash()} | device_os=${context.snapshot?.systemVersion.orDash()} | device_locale=${context.snapshot?.locale.orDash()} | device_timezone=${context.snapshot?.timeZoneId.orDash()} | ip=${context.ipGeo.ip} | country=${context.ipGeo.country} | region=${context.ipGeo.region} | city=${context.ipGeo.city} | source=${context.ipGeo.source}",
                )
                sendUserInfoLogToServer(
                    Strings.serverLogSplashDescription(isIUser()),
                    context.snapshot,
                    context.ipGeo.ip,
                    context.ipWhoRaw,
                )
                AppLogger.i(
                    "UserInfoFlow",
                    "diag | step=splash_user_info_log | state=after_emit | iuser=${isIUser()}",
                )
                mediaBaseUrl = AppEndpoints.current().mediaBase
                AppLogger.i(
                    "SplashFlow",
                    "launch_mode | iuser=${isIUser()} | auth_required=${shouldRequireAuthGate()} | paywall_enabled=${isIUser()} | platform=${if (isIosPlatform()) "ios" else "android"}",
                )

                // Only the entry whose title matches the platform name is used, compared without
                // case. For example, "Android" matches "android".
                val v = repo.versions()
                val platformTitle = if (isIosPlatform()) "ios" else "android"
                val selectedVersion = v.firstOrNull { it.title.equals(platformTitle, ignoreCase = true) }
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
                    setForceUpdateLink(fallbackLink)
                    setForceUpdateRequired(mustForce)
                    // A forced update with a store link gets the store message, a forced update
                    // without one gets the direct message, and anything else gets the
                    // optional-update message.
                    setForceUpdateMessage(
                        when {
                            mustForce && storeLink != null -> Strings.updateForceStoreMessage
                            mustForce -> Strings.updateForceDirectMessage
                            else -> Strings.updateAvailableMessage
                        },
                    )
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
                    setAppVersion(selectedVersion ?: VersionEntity())
                    fetchProtectedData(v)

                    nextRoute = RootRoute.Main
                    setSplashLanguagePickerVisible(false)
                    setSplashDateTimeGateVisible(false)
                    setSplashVpnProxyGateVisible(false)
                    AppLogger.i("SplashFlow", "bootstrap finished | route=main")
                }
            } catch (e: Throwable) {
                // Any failure in the steps above lands here, including a failure in the version
                // request or the protected fetch. The run then shows the network error state with
                // a retry option.
                AppLogger.e("AppController", "APP_ERROR bootstrap", e)
                AppLogger.e("SplashFlow", "bootstrap failed", e)
                applySplashNetworkErrorState()
                setSplashShowRetry(true)
                nextRoute = RootRoute.Splash
            } finally {
                // Runs after every return@launch as well as after errors, so the route is always
                // set and loading is always popped.
                setRootRoute(nextRoute)
                popNetworkLoading()
                setSplashRetryLoading(false)
                AppLogger.d("SplashFlow", "bootstrap ended | route=${nextRoute.name}")
            }
        }
    }

}
