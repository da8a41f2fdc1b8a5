package asil.music.core.vm

import asil.music.core.mapper.toSong
import asil.music.core.model.AuthorName
import asil.music.core.model.MusicType
import asil.music.core.model.QuestionEntity
import asil.music.core.nav.DetailRoute
import asil.music.core.network.isNetworkDebugLoggingEnabled
import asil.music.core.repository.MainRepository
import asil.music.strings.Strings
import com.taltetec.AppLogger
import com.taltetec.DeviceSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppController(repo: MainRepository, scope: CoroutineScope, mediaBaseUrl: String) {
    private val repo = repo
    private val scope = scope
    private var mediaBaseUrl = mediaBaseUrl

    fun openListenCategory(type: MusicType) {
        listenActiveType = type
        val localRows = repo.localMusic(categoryId = 100L, author = AuthorName.NONE, type = type)
            .sortedBy { it.createdAt }
        listenMusics = localRows
        val usableRows = localRows.filter { !it.audioFileLink.isNullOrBlank() }
        listenSongs = usableRows.map { it.toSong(mediaBaseUrl, settings.language) }

        if (isNetworkDebugLoggingEnabled()) {
            val sample = localRows.firstOrNull { !it.audioFileLink.isNullOrBlank() }
            val sampleRaw = sample?.audioFileLink.orEmpty()
            val sampleStream = listenSongs.firstOrNull()?.streamUrl.orEmpty()
            AppLogger.d(
                "AppController",
                "MEDIA_AUDIO_SAMPLE listen type=${type.name} raw=$sampleRaw | stream=$sampleStream | media_base=${mediaBaseUrl}"
            )
        }
        if (isIosPlatform()) {
            val imageSummary = localRows.firstOrNull()?.let { mediaImageUrl(it.thumbnailLink) } ?: ""
            AppLogger.d(
                "AppController",
                "IOS_LISTEN_IMAGE_SUMMARY type=${type.name} count=${localRows.size} sample=$imageSummary"
            )
        }
    }

    fun clearListenCategory() {
        listenActiveType = null
        listenMusics = emptyList()
        listenSongs = emptyList()
    }

    fun coachAvatarUrl(categoryId: Long, author: AuthorName): String? {
        val url = repo.localMusic(categoryId, author, MusicType.NONE)
            .sortedBy { it.createdAt }
            .firstOrNull { !it.thumbnailLink.isNullOrBlank() }
            ?.let { mediaUrl(it.thumbnailLink) }
            .orEmpty()
        return url.takeIf { it.isNotBlank() }
    }

    fun mediaUrl(path: String?): String {
        val clean = path?.trim()?.replace("\\", "/").orEmpty()
        if (clean.isBlank()) return ""
        if (clean.startsWith("http://") || clean.startsWith("https://")) return clean
        val base = mediaBaseUrl.trimEnd(*charArrayOf())
        val relative = clean.removePrefix("/")
        if (base.contains("cdn.example:8443/media")) {
            return "$base/${relative.removePrefix("asil/")}"
        }
        val root = Regex("""^https?://[^/]+""").find(base)?.value ?: ""
        return if (relative.startsWith("media/chakavak/")) {
            val serverRoot = root.ifBlank { base.substringBefore("/media/chakavak") }.trimEnd(*charArrayOf())
            "$serverRoot/$relative"
        } else {
            "$base/$relative"
        }
    }

    fun mediaImageUrl(path: String?): String {
        val clean = path?.trim()?.replace("\\", "/").orEmpty()
        if (clean.isBlank()) return ""
        if (clean.startsWith("http://") || clean.startsWith("https://")) return clean
        val base = mediaBaseUrl.trimEnd(*charArrayOf())
        val relative = clean.removePrefix("/")
        if (base.contains("cdn.example:8443/media")) {
            return "$base/${relative.removePrefix("asil/")}"
        }
        val root = Regex("""^https?://[^/]+""").find(base)?.value ?: ""
        return if (relative.startsWith("media/")) {
            val serverRoot = root.ifBlank { base }.trimEnd(*charArrayOf())
            "$serverRoot/$relative"
        } else {
            "$base/$relative"
        }
    }

    fun loadQuestions(isNote: Boolean = false, isRadif: Boolean = false) {
        questionMode = if (isNote) QuestionMode.Note else if (isRadif) QuestionMode.Radif else QuestionMode.Other
        questions = repo.questionsByFlags(isNote = isNote, isRadif = isRadif)
    }

    fun questionsForChallenge(isRadif: Boolean, isNote: Boolean): List<QuestionEntity> {
        questionMode = if (isNote) QuestionMode.Note else if (isRadif) QuestionMode.Radif else QuestionMode.Other
        return repo.questionsByFlags(isNote = isNote, isRadif = isRadif)
            .shuffled()
            .take(20)
            .map { it.copy(answers = it.answers.shuffled()) }
    }

    fun refreshMainData() {
        scope.launch {
            pushNetworkLoading()
            try {
                runCatching { fetchProtectedData() }
                    .onFailure {
                        AppLogger.e("AppController", "APP_ERROR refreshMainData", it)
                        error = null
                    }
            } finally {
                popNetworkLoading()
            }
        }
    }

    private fun rebuildSongsByCategory() {
        songsByCategory = categories.associate { category ->
            val rows = repo.localMusic(category.id, AuthorName.NONE, MusicType.NONE)
                .sortedBy { it.createdAt }
                .filter { !it.audioFileLink.isNullOrBlank() }
                .map { it.toSong(mediaBaseUrl, settings.language) }
            category.id to rows
        }
    }

    fun openDetail(route: DetailRoute) {
        detailRoute = route
    }

    fun closeDetail() {
        detailRoute = DetailRoute.None
    }

    fun clearError() {
        error = null
    }

    fun retrySplash() {
        AppLogger.i(
            "SplashFlow",
            "action | retry | gates=language:${splashLanguagePickerVisible},datetime:${splashDateTimeGateVisible},internet:${splashShowRetry}" +
                "${splashVpnProxyGateVisible},update:${forceUpdateMessage.orEmpty().isNotBlank()}"
        )
        splashRetryLoading = true
        bootstrap()
    }

    fun sendRowsUserInfoLogToServer() {
        scope.launch {
            // Collect the device snapshot on the background dispatcher; a failure leaves it null.
            val snapshot: DeviceSnapshot? = runCatching {
                withContext(Dispatchers.Default) {
                    sendRowsUserInfoLogToServerSnapshot()
                }
            }.getOrNull()

            val body = Strings.serverLogRowsDescription(isIUser)

            sendUserInfoLogToServer(body, snapshot, "")
        }
    }

}
