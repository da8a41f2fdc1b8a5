/*
 * The Subscriptions and Support detail pages, shown under Profile. Subscriptions lists the server's
 * plans; a tap asks the controller for a payment link and opens it in the browser, and the payment
 * check that follows the return through chakavak://payment-done ends the wait. Support shows the
 * support text and the social links.
 */
package asil.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import asil.music.core.model.SubscriptionResponse
import asil.music.core.vm.AppController
import asil.music.strings.Strings
import asil.music.ui.components.AppDialogActions
import asil.music.ui.components.AppDialogContainer
import asil.music.ui.profile.SupportSocialLinks

import com.taltetec.openUrl

/**
 * Keeps the purchase flow's state in remembered holders and hands several of them to
 * SubscriptionItemContent, so the plan rows and the two effects below read and write the same
 * values.
 */
@Composable
fun SubscriptionsScreen(
    controller: AppController,
    onBack: () -> Unit
) {
    val selectedPlanId = remember { mutableStateOf<Long?>(null) }
    // While true, a dialog that cannot be dismissed covers the screen; each of the three payment
    // callbacks sets it back to false.
    val connectingToGateway = remember { mutableStateOf(false) }
    // True only from the moment the payment link is opened until the next change of
    // lastPaymentCheck.
    val awaitingPaymentConfirmation = remember { mutableStateOf(false) }
    // Starts at 0 and changes with each plan tap; a change relaunches the purchase effect.
    val purchaseStartToken = remember { mutableStateOf(0) }
    var showActiveDialog by remember { mutableStateOf(false) }
    // Null hides the notice line under the pay tip.
    var paymentNotice by remember { mutableStateOf<String?>(null) }
    val plans = controller.subscriptions
    val itemContent = SubscriptionItemContent(
        items = plans,
        selectedPlanId = selectedPlanId,
        connectingToGateway = connectingToGateway,
        awaitingPaymentConfirmation = awaitingPaymentConfirmation,
        purchaseStartToken = purchaseStartToken
    )

    // Each plan tap gives a new token; the first run, with token 0 and no plan chosen, does nothing.
    LaunchedEffect(purchaseStartToken.value) {
        // The plan is looked up by id in the current list, so a selected id that no longer matches
        // any plan requests nothing.
        val plan = plans.firstOrNull { it.id == selectedPlanId.value } ?: return@LaunchedEffect
        // Clears an earlier attempt's message so only this attempt's outcome shows.
        paymentNotice = null
        // onLink sets the awaiting flag before it opens the browser, so the payment check that
        // follows the return is recognised as this purchase's result.
        controller.requestSubscriptionPayment(
            plan = plan,
            onLink = { link ->
                connectingToGateway.value = false
                awaitingPaymentConfirmation.value = true
                openUrl(link)
            },
            onAlreadyActive = {
                connectingToGateway.value = false
                showActiveDialog = true
            },
            onFailure = {
                connectingToGateway.value = false
                paymentNotice = Strings.paymentFailed
            }
        )
    }
    // Every payment check stores a new response; one that comes while a payment is awaited (after
    // the return from the gateway) tells how it went.
    LaunchedEffect(controller.lastPaymentCheck) {
        // Checks that arrive while no payment is awaited are ignored. The flag is cleared first,
        // so one purchase reports only once.
        if (awaitingPaymentConfirmation.value) {
            awaitingPaymentConfirmation.value = false
            // The outcome comes from the controller's subscriptionActive flag, not from fields of
            // the check itself.
            paymentNotice = if (controller.subscriptionActive) Strings.paymentSuccess else Strings.paymentFailed
        }
    }

    if (connectingToGateway.value) {
        // The empty onDismiss means back presses and outside taps leave the dialog open; only a
        // payment callback closes it.
        AppDialogContainer(onDismiss = {}, content = ComposableSingletonsDetailsScreens.connectingToGatewayContent)
    }
    if (showActiveDialog) {
        // Dismissing the dialog and pressing Close both just clear the flag.
        AppDialogContainer(onDismiss = { showActiveDialog = false }) {
            ComposableSingletonsDetailsScreens.activeSubscriptionText()
            AppDialogActions {
                OutlinedButton(onClick = { showActiveDialog = false }, content = ComposableSingletonsDetailsScreens.closeText)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsDetailsScreens.subscriptionsBackIcon)
            Text(text = Strings.subscriptions, style = MaterialTheme.typography.titleMedium)
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // When active, the text reads the valid-until label followed by the expire date; a
            // null date leaves only the label.
            Text(
                text = if (controller.subscriptionActive) {
                    "${Strings.validUntil} ${controller.lastPaymentCheck.expireDate.orEmpty()}"
                } else {
                    Strings.noActiveSubscribe
                },
                style = MaterialTheme.typography.bodyLarge
            )
            Text(text = Strings.payTip, style = MaterialTheme.typography.bodySmall)
            paymentNotice?.let { Text(text = it, color = MaterialTheme.colorScheme.secondary) }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Rows are keyed by plan id, so each row keeps its identity when the list changes; the
            // cast assumes every item is a SubscriptionResponse.
            items(
                count = plans.size,
                key = KeyAtIndex(key = { (it as SubscriptionResponse).id }, items = plans),
                contentType = ContentTypeAtIndex(contentType = NullItemFunction, items = plans)
            ) { index -> with(itemContent) { Content(index) } }
        }
    }
}

/**
 * A plan tap: selects the plan and marks the gateway as connecting. The screen's purchase effect is
 * keyed on the token, so every tap gets a fresh one, also a second tap on the plan already chosen
 * (for instance after a failed start).
 */
internal fun onSubscriptionPlanClick(
    plan: SubscriptionResponse,
    selectedPlanId: Long?,
    setSelectedPlanId: (Long?) -> Unit,
    setConnectingToGateway: (Boolean) -> Unit,
    setAwaitingPaymentConfirmation: (Boolean) -> Unit,
    setPurchaseStartToken: (Int) -> Unit
) {
    // Writes the selection only when it changes, so tapping the chosen plan again does not write
    // the same id.
    if (selectedPlanId != plan.id) setSelectedPlanId(plan.id)
    // Cleared before the new request starts, so a payment check that arrives while the request is
    // in flight is not read as its result.
    setAwaitingPaymentConfirmation(false)
    setConnectingToGateway(true)
    // Keeps the low 32 bits of the nanosecond clock; a value that differs from the last one
    // relaunches the purchase effect even for the same plan.
    setPurchaseStartToken(System.nanoTime().toInt())
}

/**
 * Stateless page: a header with back, the support text, and one button per social network.
 */
@Composable
fun SupportScreen(onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsDetailsScreens.supportBackIcon)
            Text(text = Strings.profileSupport, style = MaterialTheme.typography.titleMedium)
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(text = Strings.supportText, style = MaterialTheme.typography.bodyLarge)
            Text(text = Strings.connectSupport, style = MaterialTheme.typography.titleSmall)
            // Each button builds its link from SupportSocialLinks only when tapped and hands it to
            // openUrl.
            OutlinedButton(onClick = { openUrl(SupportSocialLinks.instagramWeb()) }) { Text(Strings.socialInstagram) }
            OutlinedButton(onClick = { openUrl(SupportSocialLinks.telegramWeb()) }) { Text(Strings.socialTelegram) }
            OutlinedButton(onClick = { openUrl(SupportSocialLinks.baleWeb()) }) { Text(Strings.socialBale) }
            OutlinedButton(onClick = { openUrl(SupportSocialLinks.rubikaWeb()) }) { Text(Strings.socialRubika) }
        }
    }
}
