/*
 * Draws one tile of a lazy grid of listening categories. invoke looks up the tile at the index and
 * picks a label from its music type. It shows the tile as a full-width, fixed-height card whose
 * click handler is built from onOpenCategory.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import asil.music.core.model.MusicType
import asil.music.strings.Strings

internal class GridItemContent(
    val items: List<ListenCategoryTile>,
    val onOpenCategory: (ListenCategoryTile) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val category = items[index]
        // Any music type other than the four listed gets an empty label.
        val label = when (category.type) {
            MusicType.TASNIF -> Strings.tasnif
            MusicType.AVAZ -> Strings.avazha
            MusicType.SOLO -> Strings.solo
            MusicType.FOLKLORE -> Strings.folklore
            else -> ""
        }
        // Keyed on both the callback and the tile, so the click handler is rebuilt only when
        // either one changes, not on every recomposition.
        val onClick = remember(onOpenCategory, category) { onOpenCategory.listenCategoryClick(category) }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .clickable(onClick = onClick),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            content = category.categoryTileContent(label)
        )
    }
}
