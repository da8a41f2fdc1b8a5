/*
 * Maps a Preferences flow to a cold flow of one key's string; each collect subscribes to source
 * anew, wrapping the downstream collector in a key-reading adapter.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CachedIpGeoRegionFlow(
    private val source: Flow<Preferences>,
    private val prefKey: Preferences.Key<String>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(CachedIpGeoRegionFlowCollector(collector, prefKey))
    }
}
