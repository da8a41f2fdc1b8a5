/*
 * On dispose, clears the shared NavigationState.listenTabBack by setting it to null.
 */
package asil.music.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import asil.music.NavigationState

internal class ListenTabBackEffect : DisposableEffectResult {
    override fun dispose() {
        NavigationState.listenTabBack = null
    }
}
