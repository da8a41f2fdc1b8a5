/*
 * Contract for observing, replacing and clearing the stored AuthData stream.
 */
package asil.music.core.store

import kotlinx.coroutines.flow.Flow

interface AuthStore {
    val state: Flow<AuthData>
    suspend fun update(data: AuthData)
    suspend fun clear()
}
