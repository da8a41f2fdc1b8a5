/*
 * Keeps the current Activity in a file-level variable so that code without an Activity can change
 * its window. setKeepScreenOn and setSystemBarColors do nothing while no Activity is set. Call
 * setHostActivity before using them.
 */
package asil.music.theme

import android.app.Activity
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The reference is held until setHostActivity(null) is called.
 */
private var hostActivity: Activity? = null

fun setHostActivity(activity: Activity?) {
    hostActivity = activity
}

fun hostActivityOrNull(): Activity? = hostActivity

fun setKeepScreenOn(enabled: Boolean) {
    val window = hostActivity?.window ?: return
    if (enabled) {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

fun setSystemBarColors(statusBarColorArgb: Long, navigationBarColorArgb: Long) {
    val window = hostActivity?.window ?: return
    // toInt keeps the low 32 bits, so 0xFFFFFFFF becomes -1, which is the Int form of opaque
    // white.
    val statusColor = statusBarColorArgb.toInt()
    val navColor = navigationBarColorArgb.toInt()
    window.statusBarColor = statusColor
    window.navigationBarColor = navColor
    val insetsController = WindowInsetsControllerCompat(window, window.decorView)
    // A light bar colour turns on light-bar appearance, which gives dark icons so they stay
    // readable.
    insetsController.isAppearanceLightStatusBars = isColorLight(statusColor)
    insetsController.isAppearanceLightNavigationBars = isColorLight(navColor)
}

private fun isColorLight(argb: Int): Boolean {
    val r = (argb shr 16) and 0xFF
    val g = (argb shr 8) and 0xFF
    val b = argb and 0xFF
    // Alpha is ignored and the channels are weighted. Pure red gives 0.299, which counts as dark.
    // Pure green gives 0.587, which counts as light.
    val luminance = (0.299 * r + 0.587 * g + 0.114 * b) / 255
    return luminance > 0.5
}
