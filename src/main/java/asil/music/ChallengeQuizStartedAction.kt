/*
 * Reports a challenge quiz start to the ad placement controller with the controller's current
 * isIUser and subscriptionActive values.
 */
package asil.music

import asil.music.ads.AdPlacementController
import asil.music.core.vm.AppController

class ChallengeQuizStartedAction(
    private val adPlacement: AdPlacementController,
    private val controller: AppController
) {
    suspend operator fun invoke() {
    adPlacement.onChallengeQuizStarted(controller.isIUser, controller.subscriptionActive)
    }
}
