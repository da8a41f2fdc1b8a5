package asil.music.ads

/**
 * پیاده‌سازی بی‌اثر؛ هیچ تبلیغی نشان نمی‌دهد و فراخواننده می‌تواند
 * آن را بی‌قید صدا بزند.
 */
object NoOpAdPlacementController : AdPlacementController {
    /**
     * Both handlers return Unit at once, so calling them with any flag values has no effect.
     */
    override suspend fun onCategoryDetailOpened(isIranianRegionUser: Boolean, subscriptionActive: Boolean) = Unit
    override suspend fun onChallengeQuizStarted(isIranianRegionUser: Boolean, subscriptionActive: Boolean) = Unit
}
