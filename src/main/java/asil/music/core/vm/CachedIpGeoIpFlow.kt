/*
 * Exposes the string stored under prefKey as a nullable flow by collecting upstream through
 * CachedIpGeoIpFlowCollector.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CachedIpGeoIpFlow(
    private val upstream: Flow<Preferences>,
    private val prefKey: Preferences.Key<String>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // There is no caching or filtering here, so each collect re-collects upstream and repeats
        // unchanged values.
        upstream.collect(CachedIpGeoIpFlowCollector(collector, prefKey))
    }
}
