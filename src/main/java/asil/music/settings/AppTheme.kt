/*
 * Lists the theme choices: follow the system, or force light or dark.
 */
package asil.music.settings

enum class AppTheme {
    System,
    Light,
    Dark,
}
