/*
 * Gathers app-level work over MainRepository: sending a user and device diagnostic record to the
 * server, resetting navigation to the Rows tab, and loading session-only data. The log path merges
 * optional DeviceSnapshot fields with auth values, then inserts through the repository and logs
 * the outcome locally. The data path runs in a fixed order: payments refresh, versioned sync, then
 * subscriptions, products and category music.
 */
package asil.music.core.vm

import asil.music.NavTab
import asil.music.NavigationState
import asil.music.core.auth.appVersionCode
import asil.music.core.auth.appVersionName
import asil.music.core.model.AppLogRequest
import asil.music.core.model.ProductType
import asil.music.core.model.VersionEntity
import asil.music.core.nav.DetailRoute
import asil.music.core.repository.MainRepository
import com.taltetec.AppLogger
import com.taltetec.DeviceSnapshot

class AppController(private val repo: MainRepository) {

    private suspend fun sendUserInfoLogToServer(
        description: String,
        snapshot: DeviceSnapshot?,
        ipAddress: String?,
        lastName: String? = null,
    ) {
        // A blank override falls back to the signed-in user's last name
        val safeLastName = lastName?.takeIf { it.isNotBlank() } ?: auth.lastName
        // Both version and os_version take systemVersion; app_version uses appVersionName() only
        // when the snapshot value comes back blank.
        val request = AppLogRequest(
            version = apiField(snapshot?.systemVersion),
            appName = appNameForServerLog(snapshot),
            userName = apiField(snapshot?.deviceName),
            description = apiField(description),
            user_log = "",
            first_name = apiField(auth.firstName),
            ip = apiField(ipAddress),
            last_name = apiField(safeLastName),
            local = apiField(snapshot?.locale),
            device = apiField(snapshot?.hardwareModel),
            mobile = apiField(auth.mobile),
            role = apiField(snapshot?.deviceModel),
            os_version = apiField(snapshot?.systemVersion),
            auto_sent = false,
            time_zone = apiField(snapshot?.timeZoneId),
            token = apiField(auth.token),
            code = appVersionCode().toString(),
            app_version = apiField(snapshot?.appVersion).ifBlank { apiField(appVersionName()) },
        )
        // Insert failures are logged and swallowed, so callers never see an error from sending the
        // log.
        runCatching {
            repo.insertAppLog(request)
            AppLogger.i(
                "UserInfoFlow",
                "diag | step=server_log_insert | state=success | description=" + request.description,
            )
        }.onFailure { e ->
            AppLogger.e(
                "UserInfoFlow",
                "diag | step=server_log_insert | state=failed | description=" + request.description,
                e,
            )
        }
    }

    /**
     * Resets both this controller's tab and detail route and the shared NavigationState, clearing
     * every back target so no stale back step survives.
     */
    private fun resetUiNavigationState() {
        setCurrentTab(NavTab.Rows)
        setDetailRoute(DetailRoute.None)
        NavigationState.setCurrentTab(NavTab.Rows)
        NavigationState.setPendingMainTab(null)
        NavigationState.setPlayerFullScreen(false)
        NavigationState.setRowsCategoryDetailBack(null)
        NavigationState.setListenTabBack(null)
        NavigationState.setChallengeTabBack(null)
        NavigationState.setTabSubPageBack(null)
    }

    /**
     * Passing remoteVersions skips a second repo.versions() call when the caller already has them.
     */
    private suspend fun fetchProtectedData(remoteVersions: List<VersionEntity>? = null) {
        refreshPaymentSnapshot()
        val versions = remoteVersions ?: repo.versions()
        syncVersionedCoreData(versions)
        val subscriptions = repo.subscriptions()
        setSubscriptions(subscriptions.sortedBy { it.productName })
        setTerms(repo.localProducts(ProductType.TERMS))
        setCoaches(repo.localProducts(ProductType.COACH))
        setInstruments(repo.localProducts(ProductType.INSTRUMENT))
        // Keep the current category, or fall back to the first one available
        val selectedCategory = selectedCategoryId ?: categories.firstOrNull()?.id
        setSelectedCategoryId(selectedCategory)
        selectedCategoryId?.let { loadCategoryMusic(it, selectedAuthor) }
        // Questions and songs-by-category are rebuilt last, after the category music has loaded.
        loadQuestions()
        rebuildSongsByCategory()
    }

}
