/*
 * Turns a Preferences flow into a flow of the string stored under one key, emitting once per
 * upstream value.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SyncVersionedCoreDataRead(
    private val upstream: Flow<Preferences>,
    private val prefKey: Preferences.Key<String>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect starts its own upstream collection.
        upstream.collect(SyncVersionedCoreDataReadCollector(collector, prefKey))
    }
}
