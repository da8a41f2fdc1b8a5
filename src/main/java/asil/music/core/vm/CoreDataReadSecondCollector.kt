package asil.music.core.vm

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

// Forwards the value stored under prefKey from each preferences snapshot.
internal class CoreDataReadSecondCollector(
    private val downstream: FlowCollector<String?>,
    private val prefKey: Preferences.Key<String>
) : FlowCollector<Preferences> {
    /**
     * Emits null when the snapshot has no entry for prefKey, so every snapshot still produces one
     * emission downstream.
     */
    override suspend fun emit(value: Preferences) = downstream.emit(value[prefKey])
}
