/*
 * Holds button texts and a back icon as top-level composable lambdas, so each is created once and
 * reused. The close text and back icon repeat the profile ones under separate names.
 */
package asil.music.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import asil.music.strings.Strings

val rowsCloseButtonText: @Composable RowScope.() -> Unit = { Text(Strings.close) }

val buySubscriptionButtonText: @Composable RowScope.() -> Unit = { Text(Strings.buySubscription) }

val rowsArrowBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
