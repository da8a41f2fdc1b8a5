/*
 * Emits the string under prefKey for every incoming Preferences snapshot, or null when it is
 * absent, so duplicates reach downstream unfiltered.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CachedIpGeoRegionFlowCollector(
    private val collector: FlowCollector<String?>,
    private val prefKey: Preferences.Key<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[prefKey])
    }
}
