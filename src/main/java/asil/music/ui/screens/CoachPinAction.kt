/*
 * A function object that, when called, pins its coach by writing it into the shared pinned-coach
 * state.
 */
package asil.music.ui.screens

import androidx.compose.runtime.MutableState
import asil.music.core.model.AuthorName

private class CoachPinAction(
    private val pinnedCoachState: MutableState<AuthorName?>,
    private val coach: AuthorName
) : () -> Unit {
    override fun invoke() {
        pinnedCoachState.value = coach
    }
}
