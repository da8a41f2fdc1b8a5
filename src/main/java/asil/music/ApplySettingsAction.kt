/*
 * Suspend action that copies the controller's settings into SettingsState through applyFrom
 * whenever invoked.
 */
package asil.music

import asil.music.core.vm.AppController
import asil.music.settings.SettingsState

class ApplySettingsAction(
    private val settings: SettingsState,
    private val controller: AppController
) {
    suspend operator fun invoke() {
    settings.applyFrom(controller.settings)
    }
}
