/*
 * Disposable-effect result with an empty dispose, for effects needing no cleanup.
 */
package asil.music.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
