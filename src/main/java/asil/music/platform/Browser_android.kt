/*
 * Opens the app's store listing for rating by trying the market: URI first; if starting that
 * activity throws, it returns whatever opening the Play Store web page reports.
 */
package asil.music.platform

import android.content.Intent
import android.net.Uri

import asil.music.player.getAppContext

import com.taltetec.openUrl

fun openAppStoreForRating(): Boolean {
    val ctx = getAppContext()
    val marketUri = Uri.parse("market://details?id=${ctx.packageName}")
    return try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, marketUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        openUrl("https://play.google.com/store/apps/details?id=${ctx.packageName}")
    }
}
