/*
 * Turns a preferences flow into a flow of the string stored under one key, one value per snapshot.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CoreDataReadFirstFlow(
    private val source: Flow<Preferences>,
    private val prefKey: Preferences.Key<String>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // An absent key is emitted as null, not skipped.
        source.collect(CoreDataReadFirstCollector(collector, prefKey))
    }
}
