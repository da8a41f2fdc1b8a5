/*
 * Hosts the whole app in one Compose activity. onCreate fills the context holders, starts Koin and
 * the ads SDK, prepares the AppController, checks for a payment return link, asks for notification
 * permission and sets the content. The back handler reads and writes NavigationState, so back
 * presses go to the composables' navigation first. onNewIntent checks each later intent for the
 * same payment link. onDestroy stops playback and ads only when the activity is finishing.
 */
package asil.music

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import asil.music.admob.initAdmob
import asil.music.admob.removeAdmob
import asil.music.core.db.AndroidContextHolder
import asil.music.core.di.initKoin
import asil.music.core.vm.AppController
import asil.music.player.AndroidPlayerController
import asil.music.player.setAppContext
import asil.music.theme.setHostActivity
import com.taltetec.AppLogger
import org.koin.core.context.GlobalContext

class MainActivity : ComponentActivity() {
    /**
     * Registered as a property initializer so registration happens before the activity starts,
     * which the Activity Result API requires; the granted or denied result is ignored.
     */
    private val requestNotificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setAppContext(this)
        AndroidContextHolder.setContext(applicationContext)
        initKoin()
        initAdmob(applicationContext)
        GlobalContext.get().get<AppController>().prepareForAppLaunch()
        // Covers a cold start, where the app is launched straight from the payment return link.
        handlePaymentDeepLinkIfPresent(intent)
        setHostActivity(this)
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= 33) {
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Checks run in priority order. A full-screen player closes first. Next, a
                // registered sub-page back action runs. Then any tab other than Rows requests
                // Rows. For example, on Listen with a sub-page open, one press runs
                // tabSubPageBack; once that is cleared, the next press requests Rows.
                when {
                    NavigationState.isPlayerFullScreen -> NavigationState.isPlayerFullScreen = false
                    NavigationState.tabSubPageBack != null -> {
                        NavigationState.tabSubPageBack?.invoke()
                    }
                    // Only requests the switch through pendingMainTab; currentTab is not changed
                    // here.
                    NavigationState.currentTab != NavTab.Rows -> NavigationState.pendingMainTab = NavTab.Rows
                    else -> {
                        // Step aside so the default back handling runs.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        // Re-enabled so that the next back press reaches this handler again.
                        isEnabled = true
                    }
                }
            }
        })
        setContent { App() }
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one.
        setIntent(intent)
        handlePaymentDeepLinkIfPresent(intent)
    }

    /**
     * Reacts only to a URI with scheme chakavak and host payment-done, compared ignoring case. A
     * null intent or a missing URI returns early.
     */
    private fun handlePaymentDeepLinkIfPresent(intent: Intent?) {
        val uri = intent?.data ?: return
        val isPaymentDone =
            uri.scheme.equals("chakavak", ignoreCase = true) &&
                uri.host.equals("payment-done", ignoreCase = true)
        if (!isPaymentDone) return
        // Any exception from the Koin lookup or the controller is logged instead of thrown.
        runCatching {
            GlobalContext.get().get<AppController>().notifyPaymentReturnFromGateway()
        }.onFailure {
            AppLogger.e("DeepLink", "PAY_FLOW android deep_link dispatch failed", it)
        }
    }

    override fun onDestroy() {
        // Tear down playback and ads only when the activity is really finishing.
        if (isFinishing) {
            AndroidPlayerController.instance?.stop()
            PlaybackNotificationService.stop(this)
            removeAdmob()
        }
        super.onDestroy()
    }
}
