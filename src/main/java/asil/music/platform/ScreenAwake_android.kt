/*
 * Platform entry point that passes the keep-screen-on flag straight through to setKeepScreenOn.
 */
package asil.music.platform

import asil.music.theme.setKeepScreenOn

fun setScreenAwake(enabled: Boolean) {
    setKeepScreenOn(enabled)
}
