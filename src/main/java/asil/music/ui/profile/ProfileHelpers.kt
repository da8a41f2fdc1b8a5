/*
 * Reports whether the device's default time zone ID contains Tehran, ignoring case.
 */
package asil.music.ui.profile

import kotlinx.datetime.TimeZone

fun isIranianTimezoneUser(): Boolean {
    val tz = TimeZone.currentSystemDefault().id
    return tz.contains("Tehran", ignoreCase = true)
}
