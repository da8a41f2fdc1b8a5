/*
 * Effect cleanup that unbinds PaymentDeepLinkBridge when the owning disposable effect is disposed.
 */
package asil.music

import androidx.compose.runtime.DisposableEffectResult
import asil.music.deeplink.PaymentDeepLinkBridge

internal class PaymentDeepLinkDisposable : DisposableEffectResult {
    override fun dispose() {
        PaymentDeepLinkBridge.unbind()
    }
}
