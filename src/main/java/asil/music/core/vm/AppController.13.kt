/*
 * Decides whether a locally cached section needs a refresh by comparing a version string stored in
 * DataStore preferences with a remote version number. The result is packed into SectionSync, and
 * findVersion picks a remote version from a VersionEntity list by title.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.stringPreferencesKey
import asil.music.core.model.VersionEntity
import com.evvaNor.DataStoreUtil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class AppController (
    private val dataStoreUtil: DataStoreUtil,
){

    private data class VersionUpdateContext(
        val needsRefresh: Boolean,
        val localData: SongInfo?
    )

    private data class SectionSync(
        val needsRefresh: Boolean,
        val localVersion: Int?,
        val remoteVersion: Int?,
        val hadLocalData: Boolean
    )

    private suspend fun evaluateSectionSync(
        localVersionKey: String,
        remoteVersion: Int?,
        hasLocalData: Boolean
    ): SectionSync {
        /**
         * With no local data a refresh is always requested, even when remoteVersion is null, and
         * DataStore is not read.
         */
        if (!hasLocalData) {
            return SectionSync(
                needsRefresh = true,
                localVersion = null,
                remoteVersion = remoteVersion,
                hadLocalData = false
            )
        }
        val key = stringPreferencesKey(localVersionKey)
        /**
         * first() takes a single snapshot of the preferences instead of observing later changes.
         */
        val stored: String? = dataStoreUtil.dataStore.data.map { it[key] }.first()
        // A stored value that cannot be parsed counts as no local version.
        val localVersion: Int? = stored?.let {
            try {
                it.toInt()
            } catch (e: Throwable) {
                null
            }
        }
        /**
         * A null remote version never triggers a refresh, but any mismatch does: local 3 with
         * remote 4 refreshes, and so does local null with remote 4.
         */
        val needsRefresh = remoteVersion != null && (localVersion == null || localVersion != remoteVersion)
        return SectionSync(
            needsRefresh = needsRefresh,
            localVersion = localVersion,
            remoteVersion = remoteVersion,
            hadLocalData = true
        )
    }

    private fun List<VersionEntity>.findVersion(title: String): Int? {
        // Returns the version of the first title match, ignoring case, or null when nothing
        // matches.
        return find { it.title.equals(title, ignoreCase = true) }?.version
    }
}
