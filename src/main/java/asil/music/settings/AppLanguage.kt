/*
 * Lists the selectable app languages and marks which ones read right to left.
 */
package asil.music.settings

enum class AppLanguage(val isRtl: Boolean = false) {
    English,
    German,
    Turkish,
    Arabic(isRtl = true),
    Persian(isRtl = true),
}
