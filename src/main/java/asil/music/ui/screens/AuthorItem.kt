/*
 * Renders one author card in a lazy list. It picks a portrait drawable for each author and
 * highlights the author equal to selectedAuthor. A tap reports the author through onAuthorClick,
 * and a long press writes it into the shared pinnedCoach state.
 */
package asil.music.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import asil.music.core.model.AuthorName

import velmera.composeapp.generated.resources.Res
import velmera.composeapp.generated.resources.davami
import velmera.composeapp.generated.resources.karimi
import velmera.composeapp.generated.resources.shajarian

private class AuthorItem(
    private val items: List<AuthorName>,
    private val selectedAuthor: AuthorName,
    private val onAuthorClick: (AuthorName) -> Unit,
    private val pinnedCoach: MutableState<AuthorName?>
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val author = items[index]
        // Selection is kept as 1 or 0 and tested with != 0 when the card colour is chosen.
        val isSelected = if (author == selectedAuthor) 1 else 0
        val iconResource =
            when (author) {
                AuthorName.MOHAMMADREZA_SHAJARIAN -> Res.drawable.shajarian

                AuthorName.MAHMOUD_KARIMI -> Res.drawable.karimi

                AuthorName.ABDOLLAH_DAVAMI -> Res.drawable.davami

                AuthorName.NONE -> Res.drawable.shajarian
            }
        // Long press pins the author
        val longPressAction: () -> Unit = remember(author) {
            { pinnedCoach.value = author }
        }
        // Keyed on both the callback and the author, so a new handler from the parent replaces the
        // remembered lambda.
        val clickAction: () -> Unit = remember(onAuthorClick, author) {
            { onAuthorClick(author) }
        }
        Card(
            modifier = Modifier
                .combinedClickable(onLongClick = longPressAction, onClick = clickAction),
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected != 0) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceVariant
            ),
            content = {
                CoachAvatarContent(iconResource).invoke(this)
            }
        )
    }
}
