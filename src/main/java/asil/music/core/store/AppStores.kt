/*
 * Supplies English as the fallback app language.
 */
package asil.music.core.store

import asil.music.settings.AppLanguage

private fun defaultAppLanguage(): AppLanguage =
    AppLanguage.English
