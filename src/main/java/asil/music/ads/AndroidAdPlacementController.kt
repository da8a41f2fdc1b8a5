package asil.music.ads

import java.util.concurrent.TimeUnit

/**
 * Preference keys holding the last show time in milliseconds for each ad kind.
 */
private const val KEY_INTERSTITIAL_LAST_MS = "admob.interstitial.last_ms"
private const val KEY_REWARD_LAST_MS = "admob.reward.last_ms"

/** حداقل فاصلهٔ یک ساعته بین دو نمایش، برای هر دو نوع تبلیغ. */
private val listenInterstitialMinIntervalMs = TimeUnit.HOURS.toMillis(1)
private val challengeRewardMinIntervalMs = TimeUnit.HOURS.toMillis(1)
