/*
 * Gathers the string keys for stored values, several of which have no SettingsData field; being
 * private, it is visible only to code in this file.
 */
package asil.music.core.store

private object StoreKeys {
    const val LANGUAGE = "language"
    const val FONT_SCALE = "fontScale"
    const val THEME = "theme"
    const val KEEP_SCREEN_ON = "keepScreenOn"
    const val LYRIC_FONT_SP = "lyricFontSp"
    const val MOBILE = "mobile"
    const val FIRST_NAME = "firstName"
    const val LAST_NAME = "lastName"
    const val AVATAR = "avatar"
    const val TOKEN = "token"
    const val VERIFICATION_ID = "verificationId"
}
