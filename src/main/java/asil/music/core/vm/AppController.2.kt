/*
 * Holds the app's Compose-observable state in one controller: root and detail routes, splash and
 * force-update gate flags, the selected tab, loaded catalog lists and subscription status, each
 * backed by mutableStateOf so composables that read them recompose when they change. Guarded
 * network work brackets itself with pushNetworkLoading and popNetworkLoading, and loading is
 * derived from the resulting depth rather than stored. prepareForAppLaunch returns the state to
 * its launch defaults, while coroutines already started in scope keep running.
 */
package asil.music.core.vm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import asil.music.NavTab
import asil.music.core.di.AuthStoreSnapshot
import asil.music.core.model.AuthorName
import asil.music.core.model.CategoryEntity
import asil.music.core.model.CheckPaymentResponse
import asil.music.core.model.MusicEntity
import asil.music.core.model.MusicType
import asil.music.core.model.ProductEntity
import asil.music.core.model.QuestionEntity
import asil.music.core.model.SubscriptionResponse
import asil.music.core.model.VersionEntity
import asil.music.core.nav.DetailRoute
import asil.music.core.nav.RootRoute
import asil.music.core.repository.MainRepository
import asil.music.core.store.AuthData
import asil.music.core.store.AuthStore
import asil.music.core.store.SettingsData
import asil.music.core.store.SettingsStore
import asil.music.data.Song
import com.evvaNor.DataStoreUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppController(
    internal val repo: MainRepository,
    private val authStore: AuthStore,
    private val settingsStore: SettingsStore,
    private val dataStoreUtil: DataStoreUtil,
    private val authSnapshot: AuthStoreSnapshot,
    private val initialMediaBaseUrl: String,
) {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and Dispatchers.Main
     * makes launched work run on the main thread by default.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ---------------- UI State ----------------
    var rootRoute: RootRoute by mutableStateOf(RootRoute.Splash)

    /** Reference count for blocking network work so nested/concurrent calls don't reset [loading] too early. */
    private var networkLoadingDepth by mutableStateOf(0)
    /**
     * Cleared to null by prepareForAppLaunch, which is also the initial value.
     */
    var error: String? by mutableStateOf(null)

    /** Splash: inline messages with retry. */
    var splashErrorTitle: String? by mutableStateOf(null)
    var splashShowRetry: Boolean by mutableStateOf(false)
    var splashRetryLoading: Boolean by mutableStateOf(false)

    var isIUser: Boolean by mutableStateOf(true)

    /** Media base URL; starts as [initialMediaBaseUrl]. */
    private var mediaBaseUrl: String = initialMediaBaseUrl

    var splashLanguagePickerVisible: Boolean by mutableStateOf(false)

    var splashDateTimeGateVisible: Boolean by mutableStateOf(false)

    var splashVpnProxyGateVisible: Boolean by mutableStateOf(false)

    var forceUpdateLink: String? by mutableStateOf(null)

    var forceUpdateMessage: String? by mutableStateOf(null)

    var forceUpdateRequired: Boolean by mutableStateOf(false)

    var settings: SettingsData by mutableStateOf(SettingsData())

    var auth: AuthData by mutableStateOf(AuthData())

    // Navigation
    var currentTab: NavTab by mutableStateOf(NavTab.Rows)

    // Detail screens
    var detailRoute: DetailRoute by mutableStateOf(DetailRoute.None)

    // Data
    var categories: List<CategoryEntity> by mutableStateOf(emptyList())
    var musics: List<MusicEntity> by mutableStateOf(emptyList())
    var songs: List<Song> by mutableStateOf(emptyList())
    var songsByCategory: Map<Long, List<Song>> by mutableStateOf(emptyMap())

    var listenMusics: List<MusicEntity> by mutableStateOf(emptyList())
    var listenSongs: List<Song> by mutableStateOf(emptyList())
    var listenActiveType: MusicType? by mutableStateOf(null)
    var questions: List<QuestionEntity> by mutableStateOf(emptyList())
    var subscriptions: List<SubscriptionResponse> by mutableStateOf(emptyList())
    var terms: List<ProductEntity> by mutableStateOf(emptyList())
    var coaches: List<ProductEntity> by mutableStateOf(emptyList())
    var instruments: List<ProductEntity> by mutableStateOf(emptyList())

    var appVersion: VersionEntity by mutableStateOf(VersionEntity())
    var subscriptionActive: Boolean by mutableStateOf(false)
    var lastPaymentCheck: CheckPaymentResponse by mutableStateOf(CheckPaymentResponse())

    var selectedCategoryId: Long? by mutableStateOf(null)
    /**
     * The same author is restored in prepareForAppLaunch, so a change to this default must be made
     * in both places.
     */
    var selectedAuthor: AuthorName by mutableStateOf(AuthorName.MOHAMMADREZA_SHAJARIAN)

    var questionMode: QuestionMode by mutableStateOf(QuestionMode.Other)

    /** True when any guarded network call is in flight. */
    val loading: Boolean
        get() = networkLoadingDepth > 0

    /**
     * Every push must be matched by exactly one pop: two overlapping calls raise the depth to 2,
     * and after the first pop it is 1, so loading stays true until the second call finishes.
     */
    internal fun pushNetworkLoading() {
        networkLoadingDepth++
    }

    internal fun popNetworkLoading() {
        // An unmatched pop at depth 0 stays at 0 instead of going to -1, so the next push makes
        // loading true at once rather than cancelling a hidden negative count.
        networkLoadingDepth = (networkLoadingDepth - 1).coerceAtLeast(0)
    }

    /**
     * Clears UI/navigation state and loaded data.
     * Does not stop in-flight [scope] jobs.
     */
    fun prepareForAppLaunch() {
        resetUiNavigationState()
        // Splash is the same route the controller starts on, so a relaunch goes through the splash
        // flow again.
        rootRoute = RootRoute.Splash
        error = null
        splashErrorTitle = null
        splashShowRetry = false
        splashRetryLoading = false
        splashLanguagePickerVisible = false
        splashDateTimeGateVisible = false
        splashVpnProxyGateVisible = false
        forceUpdateLink = null
        forceUpdateMessage = null
        forceUpdateRequired = false
        listenActiveType = null
        listenMusics = emptyList()
        listenSongs = emptyList()
        categories = emptyList()
        musics = emptyList()
        songs = emptyList()
        songsByCategory = emptyMap()
        questions = emptyList()
        subscriptions = emptyList()
        terms = emptyList()
        coaches = emptyList()
        instruments = emptyList()
        selectedCategoryId = null
        // Defaults here restate the property initializers (author, Other question mode, empty
        // payment check, isIUser true), so both must stay in sync.
        selectedAuthor = AuthorName.MOHAMMADREZA_SHAJARIAN
        questionMode = QuestionMode.Other
        lastPaymentCheck = CheckPaymentResponse()
        subscriptionActive = false
        isIUser = true
        // networkLoadingDepth is not reset, so pops from calls still in flight keep balancing
        // their earlier pushes.
        auth = AuthData()
    }

}
