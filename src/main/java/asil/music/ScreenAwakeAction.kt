/*
 * Suspend action applying the screen-awake flag captured at construction through setScreenAwake.
 */
package asil.music

import asil.music.platform.setScreenAwake

class ScreenAwakeAction(
    private val shouldKeepScreenAwake: Boolean
) {
    suspend operator fun invoke() {
        setScreenAwake(shouldKeepScreenAwake)
    }
}
