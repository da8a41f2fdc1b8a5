/*
 * Renders one category cell of a lazy grid from a list given at construction. The cell's position
 * becomes a 1-based number, and isRowsCategoryLocked uses it to decide whether the category is
 * locked. Tapping a locked cell stores the category in selectedCategory and raises
 * showSubscriptionDialog. Tapping an unlocked cell goes to onCategoryClick.
 */
package asil.music.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import asil.music.core.model.CategoryEntity

private class CategoryGridItem(
    private val items: List<CategoryEntity>,
    private val subscriptionActive: Boolean,
    private val onCategoryClick: (CategoryEntity) -> Unit,
    private val showSubscriptionDialog: MutableState<Boolean>,
    private val selectedCategory: MutableState<CategoryEntity?>,
    private val categoryIconsById: Map<Long, ImageVector>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // An index outside items throws IndexOutOfBoundsException, so the grid must only pass
        // positions inside the list.
        val item = items[index]
        // Categories are numbered from 1
        val itemIndex = index + 1
        // isLocked only feeds the card's content, while the click handler calls
        // isRowsCategoryLocked again itself.
        val isLocked = isRowsCategoryLocked(subscriptionActive, itemIndex)
        // The two MutableStates are not keys because they stay the same for the life of this
        // instance. The other keys rebuild the handler when the lock inputs or the clicked
        // category change.
        val onClick: () -> Unit = remember(subscriptionActive, onCategoryClick, item, itemIndex) {
            {
                if (isRowsCategoryLocked(subscriptionActive, itemIndex)) {
                    selectedCategory.value = item
                    showSubscriptionDialog.value = true
                } else {
                    onCategoryClick(item)
                }
            }
        }
        Card(
            modifier = Modifier.fillMaxWidth().height(100.dp)
                .clickable(onClick = onClick),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            ),
            content = {
                CategoryCardContent(item, categoryIconsById, isLocked).invoke(this)
            }
        )
    }
}
