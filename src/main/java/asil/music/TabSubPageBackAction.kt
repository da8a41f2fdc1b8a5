/*
 * Writes the back handler for the controller's current tab into NavigationState.tabSubPageBack;
 * Rows and Home share one handler.
 */
package asil.music

import asil.music.core.nav.DetailRoute
import asil.music.core.vm.AppController

class TabSubPageBackAction(
    private val controller: AppController
) {
    suspend operator fun invoke() {
        NavigationState.tabSubPageBack = when (controller.currentTab) {
            NavTab.Listen -> NavigationState.listenTabBack
            NavTab.Rows, NavTab.Home -> NavigationState.rowsCategoryDetailBack
            NavTab.Challenge -> NavigationState.challengeTabBack
            // Profile gets a handler only while a detail route is open, and that handler closes
            // the detail; otherwise null.
            NavTab.Profile ->
                if (controller.detailRoute != DetailRoute.None) ({ controller.closeDetail() })
                else null
        }
    }
}
