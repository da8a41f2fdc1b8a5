/*
 * Draws the home screen as a full-size Surface in the theme's background colours, with a padded
 * column holding a large title and two full-width buttons. The screen keeps no state of its own:
 * each button passes its click straight to a caller-supplied callback, onRefresh for the first and
 * onShowSubscriptions for the second, so all behaviour stays with the caller.
 */
package asil.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import asil.music.strings.Strings

@Composable
fun HomeScreen(
    onRefresh: () -> Unit,
    onShowSubscriptions: () -> Unit,
) {
    // Setting contentColor to onBackground gives the content inside a colour that contrasts with
    // this background.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        // The 16 dp padding makes the buttons' fillMaxWidth span the full width minus 32 dp.
        // spacedBy leaves 12 dp between the title and each button.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = Strings.navHome,
                style = MaterialTheme.typography.titleLarge,
            )
            Button(
                onClick = onRefresh,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsHomeScreen.refreshText,
            )
            Button(
                onClick = onShowSubscriptions,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsHomeScreen.subscriptionsText,
            )
        }
    }
}
