/*
 * Draws one entry of the lyrics list. The index-based invoke takes the line from items, picks the
 * English or default description and text, and decides highlighting from currentLineIndex. It then
 * passes the strings to the second invoke, which lays them out as a column. Colours, styles and
 * the current index are fixed at construction, so moving the highlight needs a new instance.
 */
package asil.music.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import asil.music.data.LyricsLine

// Content composable
class LyricsItemContent(
    private val items: List<LyricsLine>,
    private val currentLineIndex: Int,
    private val useEnglishLyrics: Boolean,
    private val lyricAccent: Color,
    private val lyricDescriptionStyle: TextStyle,
    private val onSurface: Color,
    private val lyricTextStyle: TextStyle,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val line = items[index]
        // Only the current line is highlighted
        val isCurrent = currentLineIndex >= 0 && index == currentLineIndex

        invoke(
            description = when {
                // The English description is used only when it is chosen and not blank. Otherwise
                // descriptionFa is used, falling back to descriptionEn when descriptionFa is null.
                useEnglishLyrics && !line.descriptionEn.isNullOrBlank() -> line.descriptionEn
                else -> line.descriptionFa ?: line.descriptionEn
            },
            text = when {
                // textEn replaces line.text only when English is chosen and textEn has non-blank
                // content.
                useEnglishLyrics && !line.textEn.isNullOrBlank() -> line.textEn ?: ""
                else -> line.text
            },
            isCurrent = isCurrent,
        )
    }

    /**
     * Renders an optional description above the text, which sits in a rounded pill tinted with
     * primary at 26% alpha when current.
     */
    @Composable
    operator fun invoke(description: String?, text: String, isCurrent: Boolean) {
        val accent = lyricAccent

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null description adds no row, but an empty string still renders an empty Text.
            if (description != null) {
                Text(
                    text = description,
                    style = lyricDescriptionStyle,
                    color = accent,
                    textAlign = TextAlign.Start,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Row(
                modifier = Modifier
                    .background(
                        if (isCurrent) {
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.26f)
                        } else {
                            Color.Transparent
                        },
                        RoundedCornerShape(20.dp),
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = text,
                    style = lyricTextStyle,
                    color = if (isCurrent) {
                        // Current lines use onPrimaryContainer to contrast with the tinted pill,
                        // and other lines use the given onSurface.
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        onSurface
                    },
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
