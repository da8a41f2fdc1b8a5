/*
 * Applies NavigationState's pending main tab to the controller and NavigationState, then clears
 * it; returns early when none is pending.
 */
package asil.music

import asil.music.core.vm.AppController

class SyncPendingMainTabAction(
    private val controller: AppController
) {
    suspend operator fun invoke() {
    val pendingTab = NavigationState.pendingMainTab ?: return
    controller.currentTab = pendingTab
    NavigationState.currentTab = pendingTab
    NavigationState.pendingMainTab = null
    }
}
