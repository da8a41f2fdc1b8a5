/*
 * Decides, section by section, whether category, music and question data must be refetched through
 * MainRepository, comparing remote versions with version strings kept in DataStore preferences.
 * The sections run in a fixed order: category, then music, then question. Each one is evaluated,
 * then either reused or refreshed, and a new version is written only after a refresh. Categories
 * are the only section also kept in controller state. On iOS the per-section logs are skipped and
 * one combined summary is logged at the end.
 */
package asil.music.core.vm

import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import asil.music.core.model.VersionEntity
import asil.music.core.repository.MainRepository
import com.evvaNor.DataStoreUtil
import com.taltetec.AppLogger
import kotlinx.coroutines.flow.first

class AppController(
    private val repo: MainRepository,
    private val dataStoreUtil: DataStoreUtil,
) {
    // Refreshes each core section only when its remote version requires it, storing the new version afterwards.
    private suspend fun syncVersionedCoreData(versions: List<VersionEntity>) {
        // A lookup can yield null when the list has no entry for that name. A null version can
        // still lead to a refresh, but nothing is then stored, so the section is evaluated again
        // on the next sync.
        val categoryVersion = findVersion(versions, "category")
        val musicVersion = findVersion(versions, "music")
        val questionVersion = findVersion(versions, "question")
        // Computed once so every logging branch below agrees on the platform.
        val isIos = isIosPlatform()

        // CATEGORY
        val categorySync = evaluateSectionSync(
            localVersionKey = "version.category",
            remoteVersion = categoryVersion,
            hasLocalData = repo.hasCategories(),
        )
        if (!isIos) {
            AppLogger.d(
                "AppController",
                "SYNC_VERSION category local=${categorySync.localVersion} remote=${categorySync.remoteVersion} " +
                    "hasLocal=${categorySync.hasLocalData} refresh=${categorySync.shouldRefresh}",
            )
        }

        // Both branches set the category list, so controller state holds categories whether they
        // came from the local store or from the network.
        if (!categorySync.shouldRefresh) {
            setCategories(repo.localCategories())
            if (!isIos) {
                AppLogger.d("AppController", "SYNC_DB category reused localCount=${getCategories().size}")
            }
        } else {
            val fresh = repo.refreshCategories()
            setCategories(fresh)
            val storeVersion = categoryVersion
            // The key is written only after the refresh call returns. If the refresh throws, the
            // old stored version stays and the section is re-evaluated next time.
            if (storeVersion != null) {
                dataStoreUtil.dataStore.edit {
                    it[PreferencesKeys.stringKey("version.category")] = storeVersion.toString()
                }
            }
            if (!isIos) {
                AppLogger.d("AppController", "SYNC_VERSION category stored=$categoryVersion")
            }
        }

        // MUSIC
        val musicSync = evaluateSectionSync(
            localVersionKey = "version.music",
            remoteVersion = musicVersion,
            hasLocalData = repo.hasMusic(),
        )
        if (!isIos) {
            AppLogger.d(
                "AppController",
                "SYNC_VERSION music local=${musicSync.localVersion} remote=${musicSync.remoteVersion} " +
                    "hasLocal=${musicSync.hasLocalData} refresh=${musicSync.shouldRefresh}",
            )
        }
        // Music is not loaded into controller state here, so reusing local data means doing
        // nothing beyond logging.
        if (!musicSync.shouldRefresh) {
            if (!isIos) {
                AppLogger.d("AppController", "SYNC_DB music reused local=true")
            }
        } else {
            // The refresh result is not used; only the stored version records that the refresh
            // took place.
            repo.refreshMusic()
            val storeVersion = musicVersion
            if (storeVersion != null) {
                dataStoreUtil.dataStore.edit {
                    it[PreferencesKeys.stringKey("version.music")] = storeVersion.toString()
                }
            }
            if (!isIos) {
                AppLogger.d("AppController", "SYNC_VERSION music stored=$musicVersion")
            }
        }

        // QUESTION
        val questionSync = evaluateSectionSync(
            localVersionKey = "version.question",
            remoteVersion = questionVersion,
            hasLocalData = repo.hasQuestions(),
        )
        if (!isIos) {
            AppLogger.d(
                "AppController",
                "SYNC_VERSION question local=${questionSync.localVersion} remote=${questionSync.remoteVersion} " +
                    "hasLocal=${questionSync.hasLocalData} refresh=${questionSync.shouldRefresh}",
            )
        }
        if (!questionSync.shouldRefresh) {
            if (!isIos) {
                AppLogger.d("AppController", "SYNC_DB question reused local=true")
            }
        } else {
            repo.refreshQuestions()
            val storeVersion = questionVersion
            if (storeVersion != null) {
                dataStoreUtil.dataStore.edit {
                    it[PreferencesKeys.stringKey("version.question")] = storeVersion.toString()
                }
            }
            if (!isIos) {
                AppLogger.d("AppController", "SYNC_VERSION question stored=$questionVersion")
            }
        }

        // Reads the versions back from DataStore after all writes. For example, if category was
        // refreshed with remote version 5, the logged local value is 5.
        if (isIos) {
            // A missing key, or text that toInt cannot parse, becomes null instead of failing the
            // sync.
            val categoryLocalVersion = dataStoreUtil.dataStore.data
                .first()[PreferencesKeys.stringKey("version.category")]
                ?.let { raw -> runCatching { raw.toInt() }.getOrNull() }
            val musicLocalVersion = dataStoreUtil.dataStore.data
                .first()[PreferencesKeys.stringKey("version.music")]
                ?.let { raw -> runCatching { raw.toInt() }.getOrNull() }
            val questionLocalVersion = dataStoreUtil.dataStore.data
                .first()[PreferencesKeys.stringKey("version.question")]
                ?.let { raw -> runCatching { raw.toInt() }.getOrNull() }

            // Counts are logged only, alongside each section's refresh decision, to show what the
            // local store holds after syncing.
            val categoryCount = repo.categoryCount()
            val musicCount = repo.musicCount()
            val questionCount = repo.questionCount()

            AppLogger.d(
                "AppController",
                "IOS_SYNC_SUMMARY category(count=$categoryCount,local=$categoryLocalVersion,remote=$categoryVersion," +
                    "refresh=${categorySync.shouldRefresh}) " +
                    "music(count=$musicCount,local=$musicLocalVersion,remote=$musicVersion," +
                    "refresh=${musicSync.shouldRefresh}) " +
                    "question(count=$questionCount,local=$questionLocalVersion,remote=$questionVersion," +
                    "refresh=${questionSync.shouldRefresh})",
            )
        }
    }

}
