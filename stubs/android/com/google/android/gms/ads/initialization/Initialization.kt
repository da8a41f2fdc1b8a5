/*
 * Stand-in for the Google Mobile Ads SDK's initialization types (play-services-ads, not served by the
 * package registry); MobileAds.initialize hands an empty status to the listener.
 */
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
