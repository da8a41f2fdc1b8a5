package asil.music

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Every field is Compose state, so composables reading it recompose when it changes.
 */
internal object NavigationState {
    /**
     * Starts on Rows; the back handler treats any other tab as one step away from Rows.
     */
    var currentTab by mutableStateOf(NavTab.Rows)
    /**
     * Checked first by the back handler; clearing it closes the full-screen player.
     */
    var isPlayerFullScreen by mutableStateOf(false)
    /** Back action while a Rows category detail is open. */
    var rowsCategoryDetailBack by mutableStateOf<(() -> Unit)?>(null)
    /** Back action for in-tab navigation of the Listen tab. */
    var listenTabBack by mutableStateOf<(() -> Unit)?>(null)
    /** Back action for in-tab navigation of the Challenge tab. */
    var challengeTabBack by mutableStateOf<(() -> Unit)?>(null)
    /**
     * Sub-pages register a back action here; the activity's back handler
     * invokes it before leaving the current tab.
     */
    var tabSubPageBack by mutableStateOf<(() -> Unit)?>(null)
    /** Tab the main screen should switch to; back press sets it to [NavTab.Rows]. */
    var pendingMainTab by mutableStateOf<NavTab?>(null)
}
