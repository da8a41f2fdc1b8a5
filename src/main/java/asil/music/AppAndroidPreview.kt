/*
 * Compose preview entry point that renders the shared App composable.
 */
package asil.music

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview
@Composable
fun AppAndroidPreview() {
    App()
}
