/*
 * Fixed app version name and code, reported with ad logs.
 */
package asil.music.core.auth

fun appVersionName(): String = "2.5.2"
fun appVersionCode(): Int = 52
