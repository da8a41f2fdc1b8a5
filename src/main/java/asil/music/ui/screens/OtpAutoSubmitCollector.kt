/*
 * Watches typed code text and asks the controller to verify it once it reaches four characters.
 */
package asil.music.ui.screens

import asil.music.core.vm.AppController
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Submits each complete four-character code once; the shared state remembers the last submitted
 * code.
 */
internal class OtpAutoSubmitCollector(
    private val lastAutoSubmitted: MutableState<String?>,
    private val controller: AppController,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Shorter input clears the memory, so deleting and retyping the same code submits it
        // again.
        if (value.length < 4) {
            lastAutoSubmitted.value = null
        }
        // Nothing is sent while loading; "1234" emitted twice in a row is submitted only once.
        if (value.length == 4 &&
            value != lastAutoSubmitted.value &&
            !controller.loading
        ) {
            lastAutoSubmitted.value = value
            controller.clearError()
            controller.verifyOtp(value) {}
        }
    }
}
