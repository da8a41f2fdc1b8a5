/*
 * Draws the inside of one category card. A centered column shows an icon, a small gap and a
 * one-piece title, and a lock badge sits over the top-right corner when the card is locked. The
 * icon is looked up by the category id. The title starts with a kind label chosen from isMain.
 * Everything sits in a box with 8 dp of padding that fills its parent.
 */
package asil.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import asil.music.core.model.CategoryEntity
import asil.music.core.model.localizedTitle
import asil.music.strings.Strings

internal class CategoryCardContent(
    private val category: CategoryEntity,
    private val categoryIconsById: Map<Long, ImageVector>,
    private val isLocked: Boolean
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // The outer Box lets the lock badge be placed apart from the column; TopStart only applies
        // to children that set no alignment of their own.
        Box(modifier = Modifier.fillMaxSize().padding(8.dp), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Falls back to a generic note icon when the category has no dedicated icon
                val icon = categoryIconsById[category.id] ?: Icons.Default.MusicNote
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.height(6.dp))
                // Main categories get categoryMainPrefix and all others get categoryAvazPrefix.
                // The label and the localized title are joined by one space, so prefix P with
                // title T renders as "P T".
                val kindLabel = if (category.isMain) Strings.categoryMainPrefix else Strings.categoryAvazPrefix
                // The title is capped at three lines of 16 sp line height, so the text block stays
                // at about 48 sp however long the localized title is.
                Text(
                    "$kindLabel ${category.localizedTitle(Strings.language)}",
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    maxLines = 3
                )
            }

            // Small lock badge in the top-right corner for locked categories
            if (isLocked) {
                // This icon is declared after the Column, so it is drawn on top of it. Padding
                // comes before size, so the 13 dp icon sits 4 dp in from the box's top-right
                // corner and takes 21 dp in all.
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(13.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
