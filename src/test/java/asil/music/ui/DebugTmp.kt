package asil.music.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.isRoot
import asil.music.MainActivity
import asil.music.core.vm.AppController
import asil.music.ui.screens.DeviceSetup
import asil.music.ui.screens.startInEnglish
import asil.music.ui.screens.tap
import asil.music.ui.screens.waitForText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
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
        rule.startInEnglish()
        rule.tap("${asil.music.strings.Strings.categoryMainPrefix} Shur")
        rule.tap("Morning Bird")
        rule.tap(asil.music.strings.Strings.miniPlayerViewDetails)
        repeat(5) {
            rule.waitForIdle()
            println("DBG full=${asil.music.NavigationState.isPlayerFullScreen} n=" + rule.onAllNodes(androidx.compose.ui.test.hasContentDescription(asil.music.strings.Strings.playContentDescription) or androidx.compose.ui.test.hasContentDescription(asil.music.strings.Strings.pauseContentDescription)).fetchSemanticsNodes().size)
            Thread.sleep(300)
        }
        println(rule.onAllNodes(isRoot()).printToString(maxDepth = 30))
    }
}
