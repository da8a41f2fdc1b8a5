/*
 * Disposable-effect result that, when disposed, detaches the given observer from the owner's
 * lifecycle, so it gets no events after the effect leaves.
 */
package asil.music.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoveObserverDisposableEffectResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
