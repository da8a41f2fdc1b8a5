/*
 * Carries a refresh flag, nullable local and remote version numbers, and whether local data
 * exists.
 */
package asil.music.core.vm

internal data class SectionSync(
    val shouldRefresh: Boolean,
    val localVersion: Int?,
    val remoteVersion: Int?,
    val hasLocalData: Boolean
)
