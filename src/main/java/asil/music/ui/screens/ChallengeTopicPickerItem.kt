/*
 * Draws one topic tile of a lazy grid. It reads the title, icon and difficulty stored at the given
 * index, asks isTopicLocked about that difficulty, and shows a fixed-height Card whose content
 * comes from challengeTopicPickerCard.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

class ChallengeTopicPickerItem(
    private val items: List<Triple<String, ImageVector, Int>>,
    private val isTopicLocked: (Int) -> Boolean,
    private val onTopicClick: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The third value of the triple is the difficulty, and the lock check and the click
        // callback both use it rather than the index.
        val (title, icon, difficulty) = items[index]
        val accent = MaterialTheme.colorScheme.primary
        // The locked flag only changes what challengeTopicPickerCard draws, because the click
        // below fires for locked topics too.
        val locked = isTopicLocked(difficulty)
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .clickable { onTopicClick(difficulty) },
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) { challengeTopicPickerCard(locked, icon, accent, title) }
    }
}
