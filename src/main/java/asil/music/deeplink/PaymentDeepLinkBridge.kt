package asil.music.deeplink

import asil.music.core.vm.AppController

/**
 * Forwards payment gateway returns to the currently bound [AppController].
 */
object PaymentDeepLinkBridge {
    /**
     * Holds at most one controller; a later bind replaces the earlier one.
     */
    private var appController: AppController? = null

    fun bind(controller: AppController) {
        appController = controller
    }

    fun unbind() {
        appController = null
    }

    /** @return true when a bound [AppController] was notified of the payment return. */
    fun notifyPaymentReturnIfReady(): Boolean {
        // With nothing bound the return is not queued, so the caller must handle a false result
        // itself.
        val c = appController ?: return false
        c.notifyPaymentReturnFromGateway()
        return true
    }
}
