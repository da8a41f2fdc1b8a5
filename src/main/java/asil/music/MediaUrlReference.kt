/*
 * Function adapter forwarding a nullable URL to the controller's mediaUrl and returning its
 * result.
 */
package asil.music

import asil.music.core.vm.AppController

internal class MediaUrlReference(
    private val controller: AppController
) : Function1<String?, String?> {
    override fun invoke(url: String?): String? {
        return controller.mediaUrl(url)
    }
}
