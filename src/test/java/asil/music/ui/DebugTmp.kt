package asil.music.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.isRoot
import asil.music.MainActivity
import asil.music.core.vm.AppController
import asil.music.ui.screens.DeviceSetup
import asil.music.ui.screens.startInEnglish
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DebugTmp {
    init { ShadowLog.stream = System.out
        androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>().applicationInfo.flags = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>().applicationInfo.flags or android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE }
    @get:Rule(order = 0)
    val device = DeviceSetup(timeZone = "Europe/Berlin")
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun debug() {
        val c = GlobalContext.get().get<AppController>()
        rule.startInEnglish()
        repeat(15) {
            Thread.sleep(1000)
            rule.waitForIdle()
            println("" + System.currentTimeMillis() % 100000 + " DBG route=${c.rootRoute} loading=${c.loading} picker=${c.splashLanguagePickerVisible} err=${c.error} upd=${c.forceUpdateMessage} dt=${c.splashDateTimeGateVisible} vpn=${c.splashVpnProxyGateVisible} retry=${c.splashShowRetry} cats=${c.categories.size}")
        }
        println(rule.onAllNodes(isRoot()).printToString(maxDepth = 30)); println("SEL=" + asil.music.strings.Strings.selectLanguage)
    }
}
