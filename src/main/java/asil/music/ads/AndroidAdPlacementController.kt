/*
 * Shows an interstitial when a category detail opens and a rewarded ad when a challenge quiz
 * starts, drawing each one over the current host activity on the main thread. Each ad type has its
 * own last-shown timestamp in DataStore. The gate refuses Iranian-region users with an active
 * subscription; for anyone else it allows a show if no timestamp exists or at least an hour has
 * passed. When the ad's callback runs, a background scope saves the new timestamp and sends an app
 * log built from auth state and a device snapshot. Failures in the write, the snapshot and the
 * upload are all swallowed.
 */
package asil.music.ads

import asil.music.admob.loadInterstitialAd
import asil.music.admob.loadRewardedAd
import asil.music.core.auth.appVersionCode
import asil.music.core.auth.appVersionName
import asil.music.core.model.AppLogRequest
import asil.music.core.repository.MainRepository
import asil.music.core.store.AuthStore
import asil.music.theme.hostActivityOrNull

import com.evvaNor.DataStoreUtil
import com.taltetec.DeviceSnapshot
import com.taltetec.getPlatformName
import com.taltetec.takeDeviceSnapshot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.concurrent.TimeUnit

/**
 * DataStore keys holding the epoch-millisecond time of the last recorded show, one key per ad
 * type; the gate functions read them and the ad callbacks write them.
 */
private const val KEY_INTERSTITIAL_LAST_MS = "admob.interstitial.last_ms"
private const val KEY_REWARD_LAST_MS = "admob.reward.last_ms"

/** حداقل فاصلهٔ یک ساعته بین دو نمایش، برای هر دو نوع تبلیغ. */
private val listenInterstitialMinIntervalMs = TimeUnit.HOURS.toMillis(1)
private val challengeRewardMinIntervalMs = TimeUnit.HOURS.toMillis(1)

/**
 * ثبت نمایش تبلیغ در اسکوپ پس‌زمینه انجام می‌شود و بین دو نمایش، حداقل بازهٔ زمانی رعایت می‌شود.
 * کاربر ایرانی با اشتراک فعال تبلیغ نمی‌بیند.
 */
class AndroidAdPlacementController(
    private val repo: MainRepository,
    private val dataStoreUtil: DataStoreUtil,
    private val authStore: AuthStore,
) : AdPlacementController {

    // SupervisorJob keeps one failed logging job from cancelling the rest; because work is
    // launched here and not in the caller's scope, the timestamp write and the log continue after
    // the calling screen's coroutine ends.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override suspend fun onCategoryDetailOpened(isIranianRegionUser: Boolean, subscriptionActive: Boolean) {
        if (!shouldOfferListenInterstitial(isIranianRegionUser, subscriptionActive)) return
        // Ad loading runs on the main thread; with no host activity, nothing is shown and no
        // timestamp is written, so the next call checks again.
        withContext(Dispatchers.Main) {
            val host = hostActivityOrNull() ?: return@withContext
            loadInterstitialAd(host) {
                scope.launch {
                    val now = System.currentTimeMillis()
                    // The cooldown starts only when the callback runs; if the write fails, the old
                    // timestamp stays and the gate may allow another show sooner.
                    runCatching { dataStoreUtil.write(KEY_INTERSTITIAL_LAST_MS, now) }
                    insertAdLog(
                        seenAd = true,
                        description = "CategoryReward",
                        firstNameDetail = if (!isIranianRegionUser) {
                            "foreign user - loadInterstitialAd - listen"
                        } else {
                            "iran user - loadInterstitialAd - listen"
                        },
                    )
                }
            }
        }
    }

    override suspend fun onChallengeQuizStarted(isIranianRegionUser: Boolean, subscriptionActive: Boolean) {
        if (!shouldOfferChallengeReward(isIranianRegionUser, subscriptionActive)) return
        withContext(Dispatchers.Main) {
            val host = hostActivityOrNull() ?: return@withContext
            // The text handed to the rewarded-ad callback is embedded in the log detail.
            loadRewardedAd(host) { rewardText ->
                scope.launch {
                    val now = System.currentTimeMillis()
                    runCatching { dataStoreUtil.write(KEY_REWARD_LAST_MS, now) }
                    insertAdLog(
                        seenAd = true,
                        description = "QuestionReward",
                        firstNameDetail = if (!isIranianRegionUser) {
                            "foreign user - loadRewardedAd($rewardText) - challenge"
                        } else {
                            "iran user - loadRewardedAd($rewardText) - challenge"
                        },
                    )
                }
            }
        }
    }

    private suspend fun shouldOfferListenInterstitial(
        isIranianRegionUser: Boolean,
        subscriptionActive: Boolean,
    ): Boolean {
        // Only the pair Iranian region plus active subscription is refused here; a foreign
        // subscriber or an Iranian non-subscriber goes on to the interval check.
        if (isIranianRegionUser && subscriptionActive) return false
        val now = System.currentTimeMillis()
        // 0 means no interstitial has been recorded yet
        val last = dataStoreUtil.read(KEY_INTERSTITIAL_LAST_MS, 0L) ?: 0L
        // Example: last = 1,000,000 and now = 4,600,000 gives a gap of 3,600,000 ms, which is at
        // least one hour, so the ad is allowed; at now = 4,599,999 it is refused.
        return last == 0L || now - last >= listenInterstitialMinIntervalMs
    }

    private suspend fun shouldOfferChallengeReward(
        isIranianRegionUser: Boolean,
        subscriptionActive: Boolean,
    ): Boolean {
        if (isIranianRegionUser && subscriptionActive) return false
        val now = System.currentTimeMillis()
        // 0 means no rewarded ad has been recorded yet
        val last = dataStoreUtil.read(KEY_REWARD_LAST_MS, 0L) ?: 0L
        // Same rule as the interstitial but with its own key, so showing an interstitial does not
        // delay a rewarded ad.
        return last == 0L || now - last >= challengeRewardMinIntervalMs
    }

    private suspend fun insertAdLog(seenAd: Boolean, description: String?, firstNameDetail: String?) {
        // Uses the first emission of the auth state flow and suspends until one is available.
        val auth = authStore.state.first()
        val device = withContext(Dispatchers.Default) {
            // If the snapshot throws, device becomes null and every device field falls back to an
            // empty string.
            runCatching { takeDeviceSnapshot() }.getOrNull()
        }
        val request = AppLogRequest(
            androidVersion = device?.systemVersion.orEmpty().toApi(),
            appName = appNameForAdLog(device),
            brand = device?.deviceName.orEmpty().toApi(),
            description = description.orEmpty().toApi(),
            fcmToken = "",
            firstName = firstNameDetail.orEmpty().toApi(),
            ipAddress = "",
            lastName = auth.lastName.orEmpty().toApi(),
            locale = device?.locale.orEmpty().toApi(),
            manufacture = device?.hardwareModel.orEmpty().toApi(),
            mobile = auth.mobile.orEmpty().toApi(),
            model = device?.deviceModel.orEmpty().toApi(),
            sdk = device?.systemVersion.orEmpty().toApi(),
            seenAd = seenAd,
            timeZone = device?.timeZoneId.orEmpty().toApi(),
            token = auth.token.orEmpty().toApi(),
            versionCode = appVersionCode().toString(),
            versionName = device?.appVersion.toApi().ifBlank { appVersionName().toApi() },
        )
        // Upload failures are ignored and the log is not retried.
        runCatching { repo.insertAppLog(request) }
    }

    // Example: a snapshot platform of "Android" lowercases and matches the first branch; a null
    // snapshot with getPlatformName() returning "iOS" gives the ios-prefixed name; any other value
    // gives the unprefixed name.
    private fun appNameForAdLog(device: DeviceSnapshot?): String {
        // The snapshot's platform is preferred; getPlatformName() is used only when the snapshot is
        // missing or reports something other than android or ios.
        val platform = (device?.platform ?: "").lowercase()
        return when {
            platform == "android" -> "android-chakavak"
            platform == "ios" -> "ios-chakavak"
            else -> {
                when (getPlatformName().lowercase()) {
                    "android" -> "android-chakavak"
                    "ios" -> "ios-chakavak"
                    else -> "chakavak"
                }
            }
        }
    }

    // Trims the value and turns null, a lone hyphen or an em dash into an empty string, so " - "
    // is sent as "".
    private fun String?.toApi(): String {
        val v = this?.trim().orEmpty()
        if (v == "-" || v == "—") return ""
        return v
    }
}
