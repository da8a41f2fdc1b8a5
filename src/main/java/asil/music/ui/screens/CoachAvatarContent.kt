/*
 * Shows a coach's avatar from a drawable resource in a fixed 90 dp square, with no content
 * description.
 */
package asil.music.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

internal class CoachAvatarContent(
    private val coachAvatarRes: DrawableResource
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // ContentScale.Crop scales the picture to cover the whole 90 dp box and cuts off its edges
        // when the image is not square.
        Image(
            painter = painterResource(coachAvatarRes),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(90.dp)
        )
    }
}
