package asil.music

import androidx.compose.runtime.DisposableEffectResult
import asil.music.platform.setScreenAwake

/**
 * Clears the keep-awake flag once the effect leaves the composition.
 */
internal class ScreenAwakeDisposable : DisposableEffectResult {
    /**
     * Runs when the owning effect leaves composition or its keys change, letting the screen sleep
     * again.
     */
    override fun dispose() {
        setScreenAwake(false)
    }
}
