/*
 * Function adapter that maps a nullable URL through the controller's mediaImageUrl and returns its
 * nullable result.
 */
package asil.music

import asil.music.core.vm.AppController

internal class MediaImageUrlReference(
    private val controller: AppController
) : Function1<String?, String?> {
    override fun invoke(url: String?): String? {
        return controller.mediaImageUrl(url)
    }
}
