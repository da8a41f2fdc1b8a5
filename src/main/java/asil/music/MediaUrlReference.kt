package asil.music

import asil.music.core.vm.AppController

/**
 * Exposes controller.mediaUrl as a plain nullable String function.
 */
internal class MediaUrlReference(
    private val controller: AppController
) : Function1<String?, String?> {
    override fun invoke(p1: String?): String? {
        return controller.mediaUrl(p1)
    }
}
