/*
 * Handles OTP login, logout and loading of a category's music into the controller's state.
 * verifyOtp needs the stored mobile number and verification id. It pushes a network-loading
 * marker, calls the repository, copies the returned token, names and avatar into auth, saves them,
 * fetches protected data and switches the root route to Main. logout clears every store and the
 * local data, then resets the token and runs launch preparation and bootstrap again.
 * loadCategoryMusic turns local rows into songs using mediaBaseUrl and the language setting, and
 * onAuthorSelected reuses it.
 */
package asil.music.core.vm

import asil.music.core.di.AuthStoreSnapshot
import asil.music.core.mapper.toSong
import asil.music.core.model.AuthorName
import asil.music.core.model.MusicType
import asil.music.core.model.OTPVerifyRequest
import asil.music.core.nav.RootRoute
import asil.music.core.network.isNetworkDebugLoggingEnabled
import asil.music.core.repository.MainRepository
import asil.music.core.store.AuthStore
import asil.music.core.store.SettingsStore
import asil.music.strings.Strings

import com.evvaNor.DataStoreUtil
import com.taltetec.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppController(
    internal val repo: MainRepository,
    private val authStore: AuthStore,
    private val settingsStore: SettingsStore,
    private val dataStoreUtil: DataStoreUtil,
    private val authSnapshot: AuthStoreSnapshot,
    private val scope: CoroutineScope
) {
    /**
     * Passed to toSong for each playable row and shown in the debug audio sample log.
     */
    private var mediaBaseUrl: String? = null

    fun verifyOtp(otp: String, onDone: () -> Unit) {
        // This check returns before pushNetworkLoading, so a failed check never leaves an
        // unmatched pop.
        if (auth.mobile.isBlank() || auth.verificationId.isBlank()) {
            setError(Strings.missingVerificationInfo)
            return
        }
        // The finally block below always pops this, whether verification succeeds or throws.
        pushNetworkLoading()
        scope.launch {
            try {
                val loginNetworkResult = repo.otpVerify(
                    OTPVerifyRequest(
                        auth.mobile,
                        otp,
                        auth.verificationId
                    )
                )
                val savedFirstName = loginNetworkResult.fname
                val savedLastName = loginNetworkResult.lname
                auth = auth.copy(
                    token = loginNetworkResult.token,
                    fname = savedFirstName,
                    lname = savedLastName,
                    avatar = loginNetworkResult.avatar
                )
                // The token goes into the snapshot and the store before fetchProtectedData and the
                // route change run.
                authSnapshot.setToken(loginNetworkResult.token)
                authStore.update(auth)
                fetchProtectedData()
                setRootRoute(RootRoute.Main)
                onDone()
            } catch (e: Throwable) {
                AppLogger.e("AppController", "APP_ERROR otpVerify", e)
                setError(extractShortServerMessage(e))
            } finally {
                popNetworkLoading()
            }
        }
    }

    fun logout() {
        scope.launch {
            try {
                authStore.clear()
                settingsStore.clear()
                repo.clearAllLocalData()
                dataStoreUtil.wipeAll()
            } catch (e: Throwable) {
                AppLogger.e("AppController", "APP_ERROR logout", e)
            }
            // This runs even when a clear step threw, so the token is always reset and the app
            // starts over.
            authSnapshot.setToken("")
            prepareForAppLaunch()
            bootstrap()
        }
    }

    fun loadCategoryMusic(categoryId: Long, author: AuthorName = selectedAuthor) {
        selectedCategoryId = categoryId
        selectedAuthor = author
        var rows = repo.localMusic(categoryId, author, MusicType.NONE)
        // Fall back to all authors when the chosen author has no rows in this category
        if (rows.isEmpty() && author != AuthorName.NONE) {
            rows = repo.localMusic(categoryId, AuthorName.NONE, MusicType.NONE)
        }
        // Rows are sorted by ascending id. Songs keep that order but drop rows with a null or
        // blank audio link, so with ids 3, 1, 2 and row 2 blank, musics is 1, 2, 3 and songs holds
        // only 1 and 3.
        musics = rows.sortedBy { it.id }
        songs = musics.filter { !it.audioFileLink.isNullOrBlank() }.map { it.toSong(mediaBaseUrl, settings.language) }

        if (isNetworkDebugLoggingEnabled()) {
            val rawSample = musics.firstOrNull { !it.audioFileLink.isNullOrBlank() }?.audioFileLink ?: ""
            val streamSample = songs.firstOrNull()?.streamUrl ?: ""
            AppLogger.d("AppController", "MEDIA_AUDIO_SAMPLE rows raw=$rawSample | stream=$streamSample | media_base=$mediaBaseUrl")
        }
        if (isIosPlatform()) {
            val firstRow = musics.firstOrNull()
            val imageSample = firstRow?.let { mediaImageUrl(it.thumbnailLink) }.orEmpty()
            AppLogger.d("AppController", "IOS_ROW_IMAGE_SUMMARY count=${musics.size} sample=$imageSample")
        }
    }

    fun onAuthorSelected(author: AuthorName) {
        selectedAuthor = author
        // With no category chosen yet, the author is only stored and becomes the default for the
        // next loadCategoryMusic call.
        selectedCategoryId?.let { loadCategoryMusic(it, author) }
    }
}
