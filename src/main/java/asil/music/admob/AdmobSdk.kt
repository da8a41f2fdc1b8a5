/*
 * Wraps the Google Mobile Ads SDK. Each load call shows its ad as soon as it arrives, so loading
 * and showing form one path. The loaded rewarded and interstitial ads sit in file-level variables.
 * These are cleared when a load fails, when an ad fails to show or is dismissed, and on
 * removeAdmob.
 */
package asil.music.admob

import android.app.Activity
import android.content.Context
import asil.music.theme.hostActivityOrNull
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

fun initAdmob(context: Context) {
    MobileAds.initialize(context) { }
}

/**
 * The callback is detached before the reference is dropped, so a late dismissal cannot touch
 * cleared state.
 */
fun removeAdmob() {
    interstitialAd?.fullScreenContentCallback = null
    interstitialAd = null
    rewardedAd = null
}

/**
 * Each call sends a new request. On success the ad is shown in the same activity. The reward
 * callback gets text such as "rewardAmount: 10" when the reward amount is 10.
 */
fun loadRewardedAd(activity: Activity, onUserEarnedReward: (String) -> Unit) {
    val request = AdRequest.Builder().build()
    RewardedAd.load(activity, rewardId, request, object : RewardedAdLoadCallback() {
        override fun onAdFailedToLoad(adError: LoadAdError) {
            rewardedAd = null
        }
        override fun onAdLoaded(ad: RewardedAd) {
            rewardedAd = ad
            showRewardedAd(activity, onUserEarnedReward)
        }
    })
}

private fun showRewardedAd(activity: Activity, onUserEarnedReward: (String) -> Unit) {
    // Returns quietly if the stored ad was cleared between loading and showing.
    val ad = rewardedAd ?: return
    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            rewardedAd = null
        }
        override fun onAdDismissedFullScreenContent() {
            rewardedAd = null
        }
    }
    ad.show(activity) { rewardItem ->
        onUserEarnedReward("rewardAmount: ${rewardItem.amount}")
    }
}

/**
 * The context is used only for loading; showing uses the activity from hostActivityOrNull.
 */
fun loadInterstitialAd(context: Context, onDisplayed: () -> Unit) {
    InterstitialAd.load(
        context,
        interstitialsId,
        AdRequest.Builder().build(),
        object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
                showInterstitial(onDisplayed)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitialAd = null
            }
        },
    )
}

private fun showInterstitial(onDisplayed: () -> Unit) {
    // If no host activity exists when the ad arrives, the loaded ad is discarded rather than kept
    // for later.
    val activity = hostActivityOrNull()
    val ad = interstitialAd
    if (ad == null || activity == null) {
        interstitialAd = null
        return
    }

    // The flag is local to this show, so onDisplayed runs at most once for it.
    var impressionReported = false

    ad.fullScreenContentCallback = object : FullScreenContentCallback() {

        override fun onAdShowedFullScreenContent() {
            if (impressionReported) return
            impressionReported = true
            onDisplayed()
        }

        override fun onAdFailedToShowFullScreenContent(e: AdError) {
            interstitialAd = null
        }

        override fun onAdDismissedFullScreenContent() {
            interstitialAd = null
        }
    }

    ad.show(activity)
}

private const val TAG = "ChakavakAdMob"

private fun adDbg(message: () -> String) {}

private const val interstitialsId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
private const val rewardId = "YOUR_REWARDED_AD_UNIT_ID"

/**
 * These hold the latest loaded ad of each kind, which the show functions read after loading.
 */
private var interstitialAd: InterstitialAd? = null
private var rewardedAd: RewardedAd? = null
