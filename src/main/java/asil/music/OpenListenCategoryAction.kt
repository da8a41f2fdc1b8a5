/*
 * Suspend action that first reports a category detail opening to ad placement, then opens the
 * listen category for the type fixed at construction.
 */
package asil.music

import asil.music.ads.AdPlacementController
import asil.music.core.model.MusicType
import asil.music.core.vm.AppController

class OpenListenCategoryAction(
    private val adPlacement: AdPlacementController,
    private val controller: AppController,
    private val type: MusicType
) {
    suspend operator fun invoke() {
    adPlacement.onCategoryDetailOpened(controller.isIUser, controller.subscriptionActive)
    controller.openListenCategory(type)
    }
}
