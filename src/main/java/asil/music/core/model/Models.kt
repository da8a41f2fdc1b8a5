package asil.music.core.model

import asil.music.settings.AppLanguage

/**
 * Only Persian picks the Fa text; every other language falls back to English, and null becomes
 * empty.
 */
fun QuestionEntity.localizedText(language: AppLanguage): String =
    if (language == AppLanguage.Persian) textFa.orEmpty() else textEn.orEmpty()

fun AnswerModel.localizedText(language: AppLanguage): String =
    if (language == AppLanguage.Persian) textFa.orEmpty() else textEn.orEmpty()

/**
 * Titles are non-null, so no empty fallback applies to them; music descriptions may be null and become empty.
 */
fun CategoryEntity.localizedTitle(language: AppLanguage): String =
    if (language == AppLanguage.Persian) titleFa else titleEn

fun MusicEntity.localizedTitle(language: AppLanguage): String =
    if (language == AppLanguage.Persian) titleFa else titleEn

fun MusicEntity.localizedDescription(language: AppLanguage): String =
    if (language == AppLanguage.Persian) descriptionFa.orEmpty() else descriptionEn.orEmpty()
