/*
 * Supplies the order of the language picker, the default language, and the parsing of stored
 * language names back into AppLanguage values.
 */
package asil.music.settings

val appLanguagePickerOrder: List<AppLanguage> = listOf(
    AppLanguage.English,
    AppLanguage.German,
    AppLanguage.Turkish,
    AppLanguage.Arabic,
    AppLanguage.Persian,
)

fun parseAppLanguage(raw: String?): AppLanguage? {
    if (raw.isNullOrBlank()) {
        return null
    }
    // French is no longer offered; fall back to English
    if (raw == "French") {
        return AppLanguage.English
    }
    // valueOf matches names exactly and throws on unknown ones, so runCatching turns an unknown
    // name into null instead of an exception.
    return runCatching { AppLanguage.valueOf(raw) }.getOrNull()
}

internal fun defaultAppLanguage(): AppLanguage = AppLanguage.English
