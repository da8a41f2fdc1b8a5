package asil.music.ads

/**
 * کنترل‌گر جایگذاری تبلیغات هنگام باز شدن جزئیات دسته و شروع آزمون چالش.
 * وضعیت منطقهٔ کاربر و فعال بودن اشتراک به هر فراخوانی داده می‌شود.
 */
interface AdPlacementController {
    /**
     * Both flags are passed on every call rather than stored, so each call decides with the
     * caller's current region and subscription state.
     */
    suspend fun onCategoryDetailOpened(
        isIranianRegionUser: Boolean,
        subscriptionActive: Boolean,
    )

    suspend fun onChallengeQuizStarted(
        isIranianRegionUser: Boolean,
        subscriptionActive: Boolean,
    )
}
