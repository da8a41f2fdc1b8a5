/*
 * Forwards each Preferences value downstream as the entry under one key.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class SyncVersionedCoreDataReadCollector<T>(
    private val collector: FlowCollector<T>,
    private val prefKey: Preferences.Key<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as null, and the cast to T does no runtime check.
        collector.emit(value[prefKey] as T)
    }

}
