/*
 * Holds reusable Compose content as top-level lambda values, each created once, so screens can
 * pass the same instance into icon, button and lazy-list slots instead of writing a new lambda at
 * each call site. Icon lambdas take no receiver and fit plain icon slots. The RowScope ones match
 * the content parameter of Material 3 buttons, and the LazyItemScope ones can be handed straight
 * to a lazy list's item content. Text comes from Strings, so the wording stays in one place.
 */
package asil.music.ui.screens

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import asil.music.platform.openAppStoreForRating
import asil.music.strings.Strings

/**
 * Like the other tinted icons here, the null content description leaves it unlabeled for screen
 * readers. The primary tint follows the current theme because the color is read inside the lambda
 * at composition time.
 */
val premiumIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.WorkspacePremium,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

val settingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Settings,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

val starIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Star,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * Emits two siblings into one list item: a row with the star icon whose click calls
 * openAppStoreForRating, then a divider inset 16 dp on each side.
 */
val ratingItem: @Composable LazyItemScope.() -> Unit = {
    ProfileRow(
        icon = starIcon,
        text = Strings.profileStarComment,
        onClick = { openAppStoreForRating() }
    )
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
}

val chatIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Chat,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

val logoutIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Logout,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(120.dp))
}

/**
 * Unlike the icons above, this sets no size or tint, so Icon falls back to its default size and
 * the surrounding content color.
 */
val arrowBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}

val applyButtonText: @Composable RowScope.() -> Unit = {
    Text(Strings.apply)
}

val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(Strings.close)
}

val noButtonText: @Composable RowScope.() -> Unit = {
    Text(Strings.no)
}

val yesButtonText: @Composable RowScope.() -> Unit = {
    Text(Strings.yes)
}
