/*
 * Pairs a MusicType with the ImageVector icon shown on its tile.
 */
package asil.music.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

import asil.music.core.model.MusicType

internal data class ListenCategoryTile(
    val type: MusicType,
    val icon: ImageVector,
)
