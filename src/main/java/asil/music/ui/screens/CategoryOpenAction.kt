/*
 * Wraps one category's click as a no-argument function object. It captures the click callback, the
 * subscription flag, the dialog and selection states, and the category with its index, so the
 * action can run later.
 */
package asil.music.ui.screens

import androidx.compose.runtime.MutableState
import asil.music.core.model.CategoryEntity

private class CategoryOpenAction(
    private val onCategoryClick: (Long) -> Unit,
    private val subscriptionActive: Boolean,
    private val showSubscriptionDialogState: MutableState<Boolean>,
    private val selectedCategoryState: MutableState<Long?>,
    private val category: CategoryEntity,
    private val categoryIndex: Int
) : () -> Unit {
    /**
     * Each call passes every captured value to openCategoryOrShowSubscription unchanged, mapping
     * showSubscriptionDialogState and selectedCategoryState onto that function's differently named
     * parameters.
     */
    override fun invoke() {
        openCategoryOrShowSubscription(
            onCategoryClick = onCategoryClick,
            isSubscribed = subscriptionActive,
            onShowSubscriptionDialog = { showSubscriptionDialogState.value = true },
            onSelectedCategoryId = { selectedCategoryState.value = it },
            category = category,
            index = categoryIndex
        )
    }
}
