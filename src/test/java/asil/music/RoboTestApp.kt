package asil.music

import android.app.Application
import android.content.ContentProvider
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.evvaNor.config.DataStorePreferences
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.lang.reflect.Method
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor

/**
 * Test Application for every Robolectric test (robolectric.properties: application=asil.music.RoboTestApp).
 * It starts the stand-in server before the app reads its address (TestBackend).
 *
 * Compose's AndroidUiDispatcher.Main is one per JVM (GlobalSnapshotManager runs on it). If work resumes on it
 * right when a test ends (e.g. a coroutine coming back from Dispatchers.IO), its Handler/Choreographer callback
 * is dropped by Robolectric's looper reset while its "scheduled" flags stay true: from then on nothing
 * dispatched to it ever runs, and every later Compose test fails with AppNotIdleException
 * ("Compose did not get idle after ... attempts in 60 SECONDS").
 */
class RoboTestApp : Application(), TestLifecycleApplication {
    override fun onCreate() {
        super.onCreate()
        TestBackend.baseUrl
        // Robolectric's network has no capabilities: give it the internet a device has.
        val network = getSystemService(ConnectivityManager::class.java)!!
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The host's step that a device does from the library's merged manifest: the compose-resources provider
        // hands its context to Res.readBytes, painterResource and the fonts (shared/NOTES.md).
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(
            Class.forName("org.jetbrains.compose.resources.AndroidContextProvider") as Class<ContentProvider>,
            "$packageName.resources.AndroidContextProvider",
        )
        // Robolectric's AudioTrack counts every written byte as played, so ExoPlayer runs a 4 s tone through in a
        // few milliseconds and the queue moves on before a test can look. Holding each write for the length of its
        // audio plays it in real time, as a device does (the listener is cleared after each test).
        ShadowAudioTrack.addAudioDataListener { _, audio, format ->
            TimeUnit.NANOSECONDS.sleep(audio.size * 1_000_000_000L / (format.frameSizeInBytes * format.sampleRate))
        }
    }

    override fun beforeTest(method: Method) = rescheduleComposeUiDispatcher()
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) {
        shadowOf(Looper.getMainLooper()).idle()
        resetAppSingletons()
    }

    /**
     * The app's process-wide singletons outlive Robolectric's per-test reset: the Koin graph (with its
     * AppController), Koin.kt's start guard, the cached DataStore of the previous test's files folder and the
     * navigation state. Clearing them lets each test start the app afresh, as a new process would.
     */
    private fun resetAppSingletons() {
        NavigationState.apply {
            currentTab = NavTab.Rows
            isPlayerFullScreen = false
            rowsCategoryDetailBack = null
            listenTabBack = null
            challengeTabBack = null
            tabSubPageBack = null
            pendingMainTab = null
        }
        stopKoin()
        Class.forName("asil.music.core.di.KoinKt").getDeclaredField("started")
            .apply { isAccessible = true }.setBoolean(null, false)
        DataStorePreferences::class.java.getDeclaredField("dataStore")
            .apply { isAccessible = true }.set(DataStorePreferences, null)
    }

    /** Re-posts the callback a previous test's looper reset may have dropped (harmless if none was dropped). */
    private fun rescheduleComposeUiDispatcher() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun get(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(d)
        synchronized(get("lock")) {
            val cb = get("dispatchCallback")
            if (get("scheduledTrampolineDispatch") == true) { (get("handler") as Handler).post(cb as Runnable) }
            if (get("scheduledFrameDispatch") == true) { d.choreographer.postFrameCallback(cb as Choreographer.FrameCallback) }
        }
    }
}
