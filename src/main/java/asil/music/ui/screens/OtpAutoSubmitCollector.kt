package asil.music.ui.screens

import asil.music.core.vm.AppController
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Submits each complete four-character code once; the shared ref remembers the last submitted
 * code.
 */
internal class OtpAutoSubmitCollector(
    private val lastAutoSubmitted: Ref.ObjectRef<String?>,
    private val controller: AppController,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Clearing on any shorter value lets a retyped identical code submit again.
        if (value.length < 4) {
            lastAutoSubmitted.element = null
        }
        // Skipped while a request is loading, and that value stays unsubmitted until it changes.
        if (value.length == 4 &&
            value != lastAutoSubmitted.element &&
            !controller.loading
        ) {
            lastAutoSubmitted.element = value
            controller.clearError()
            controller.verifyOtp(value) {}
        }
    }
}
