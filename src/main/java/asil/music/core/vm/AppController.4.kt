/*
 * Handles the splash language choice, settings changes, subscription payment checks and mobile
 * verification. In-memory state such as settings, auth and subscriptionActive is changed at once,
 * and the store writes and repository calls follow in coroutines launched on the supplied scope.
 * Payment requests pass three gates (not isIUser, iOS, already active) that end in the
 * already-active callback. refreshPaymentSnapshot marks gated users as active and otherwise sets
 * subscriptionActive from the server's check. Mobile verification is wrapped in paired push and
 * pop loading calls.
 */
package asil.music.core.vm

import asil.music.core.model.CheckPaymentResponse
import asil.music.core.model.MobileVerifyRequest
import asil.music.core.model.SubscriptionResponse
import asil.music.core.repository.MainRepository
import asil.music.core.store.AuthStore
import asil.music.core.store.SettingsData
import asil.music.core.store.SettingsStore
import asil.music.settings.AppLanguage
import com.taltetec.AppLogger
import com.taltetec.openDateTimeSettings
import com.taltetec.openVpnSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppController(
    private val repo: MainRepository,
    private val authStore: AuthStore,
    private val settingsStore: SettingsStore,
    private val scope: CoroutineScope,
) {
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
            refreshPaymentAndSubscriptionsRoutine(showGlobalLoading, this@AppController)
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
        if (!isIUser()) {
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
            requestSubscriptionPaymentRoutine(plan, onLink, onFailure, this@AppController)
        }
    }

    private suspend fun refreshPaymentSnapshot() {
        if (!isIUser() || isIosPlatform()) {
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
                        mobileNumber = normalizedMobile,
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

}
