/*
 * Requests a pay link for a subscription plan through the controller's repository, then calls
 * onLink with a usable link or onFailure otherwise.
 */
package asil.music.core.vm

import asil.music.core.model.PaymentRequestBody
import asil.music.core.model.SubscriptionResponse

import com.taltetec.AppLogger

internal class SubscriptionPaymentRequest(
    private val plan: SubscriptionResponse,
    private val onLink: (String) -> Unit,
    private val onFailure: () -> Unit,
    private val controller: AppController,
) {
    suspend operator fun invoke() {
        // Null text fields become empty strings, and a null suggested flag counts as false.
        // finalPrice is scaled by 10,000, so 5 becomes 50,000.
        val payBody = PaymentRequestBody(
            plan.id,
            plan.titleFa.orEmpty(),
            plan.titleEn.orEmpty(),
            plan.priority,
            plan.days,
            plan.productId.orEmpty(),
            plan.finalPrice * 10_000L,
            plan.maxPrice.orEmpty(),
            plan.suggested == true,
            "chakavak://open",
        )
        AppLogger.i(
            "AppController",
            "PAY_FLOW requestSubscriptionPayment started planId=${plan.id} finalPrice=${payBody.finalPrice}",
        )
        // A thrown error or a null payLink yields an empty link, which takes the onFailure branch.
        val link = runCatching { controller.repo.requestPayment(payBody).payLink.orEmpty() }.getOrDefault("")
        // Links starting with https also pass this check.
        if (link.startsWith("http")) {
            AppLogger.i(
                "AppController",
                "PAY_FLOW requestSubscriptionPayment link_ready=$link",
            )
            onLink(link)
        } else {
            AppLogger.w(
                "AppController",
                "PAY_FLOW requestSubscriptionPayment invalid_link=$link",
            )
            onFailure()
        }
    }
}
