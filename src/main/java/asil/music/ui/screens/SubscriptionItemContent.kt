/*
 * Draws one subscription plan as a clickable card inside a lazy list, picking the plan by index
 * from a shared item list. The caller passes four MutableState holders that are shared across all
 * rows: selection, gateway connection, payment-confirmation waiting, and a purchase start token.
 * Reading selectedPlanId during composition makes each card recompose when the selection changes,
 * so its highlight updates. A click hands the current selection and a setter for each of the four
 * states to onSubscriptionPlanClick, which decides what to write back.
 */
package asil.music.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import asil.music.core.model.SubscriptionResponse
import asil.music.settings.AppLanguage
import asil.music.strings.Strings

/**
 * Every item must be a SubscriptionResponse for the cast in Content to succeed; the state holders
 * are owned by the caller and mutated here only through the click setters.
 */
class SubscriptionItemContent(
    private val items: List<Any?>,
    private val selectedPlanId: MutableState<Long?>,
    private val connectingToGateway: MutableState<Boolean>,
    private val awaitingPaymentConfirmation: MutableState<Boolean>,
    private val purchaseStartToken: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // A non-SubscriptionResponse item throws ClassCastException, and an index outside items
        // throws, so items and the list's count must stay in sync.
        val plan = items[index] as SubscriptionResponse
        val isSelected = selectedPlanId.value == plan.id
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The selection is read when the click happens, not captured during
                    // composition, and each setter lambda writes straight into its shared
                    // MutableState.
                    onSubscriptionPlanClick(
                        plan = plan,
                        selectedPlanId = selectedPlanId.value,
                        setSelectedPlanId = { selectedPlanId.value = it },
                        setConnectingToGateway = { connectingToGateway.value = it },
                        setAwaitingPaymentConfirmation = { awaitingPaymentConfirmation.value = it },
                        setPurchaseStartToken = { purchaseStartToken.value = it }
                    )
                },
            shape = RoundedCornerShape(5.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected) {
                    MaterialTheme.colorScheme.surfaceContainerHighest
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                }
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = if (isSelected) 6.dp else 4.dp),
            border = if (isSelected) {
                BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)
            } else {
                null
            }
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The English title is used only when it is non-blank and the language is not
                // Persian, for example "Gold" under Persian falls back to titleFa, and a null
                // titleFa gives "".
                val itemTitle = plan.titleEn
                    ?.takeIf { it.isNotBlank() && Strings.language != AppLanguage.Persian }
                    ?: plan.titleFa.orEmpty()
                // A null or blank maxPrice yields "", otherwise it becomes for example "250000 "
                // followed by Strings.toman.
                val originalPrice = plan.maxPrice?.takeIf { it.isNotBlank() }?.let { "$it ${Strings.toman}" }.orEmpty()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each of the three texts has weight 1f, so title, final price and original
                    // price each take a third of the row.
                    Text(
                        text = itemTitle,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = "${plan.finalPrice} ${Strings.toman}",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The struck-through original price keeps its third of the row even when
                    // empty, so the columns stay aligned across cards.
                    Text(
                        text = originalPrice,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            textDecoration = TextDecoration.LineThrough
                        )
                    )
                }
            }
        }
    }
}
