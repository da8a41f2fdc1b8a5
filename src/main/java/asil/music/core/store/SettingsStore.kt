/*
 * Streams settings snapshots as a flow; suspending calls replace or clear them.
 */
package asil.music.core.store

import kotlinx.coroutines.flow.Flow

interface SettingsStore {
    val state: Flow<SettingsData>
    suspend fun update(data: SettingsData)
    suspend fun clear()
}
