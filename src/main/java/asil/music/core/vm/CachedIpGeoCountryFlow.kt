package asil.music.core.vm

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts a Preferences flow into a Flow<String?> of the value stored under the given
 * preference key.
 */
class CachedIpGeoCountryFlow(
    private val source: Flow<Preferences>,
    private val prefKey: Preferences.Key<String>,
) : Flow<String?> {
    /**
     * Each collection starts a new collection of source, so nothing is shared between collectors
     * and every emission is passed through.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(CachedIpGeoCountryFlowCollector(collector, prefKey))
    }
}
