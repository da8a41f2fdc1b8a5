/*
 * For each preferences snapshot, emits the value under prefKey to the wrapped collector, or null
 * when it is absent.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class CachedIpGeoIpFlowCollector(
    private val collector: FlowCollector<String?>,
    private val prefKey: Preferences.Key<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) { collector.emit(value[prefKey]) }
}
