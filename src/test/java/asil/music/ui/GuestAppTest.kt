package asil.music.ui

import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import asil.music.MainActivity
import asil.music.core.store.SettingsStore
import asil.music.settings.AppLanguage
import asil.music.settings.AppTheme
import asil.music.strings.Strings
import asil.music.ui.screens.DeviceSetup
import asil.music.ui.screens.startInEnglish
import asil.music.ui.screens.tap
import asil.music.ui.screens.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** App() as a guest (not an iUser) from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GuestAppTest {
    @get:Rule(order = 0)
    val device = DeviceSetup(timeZone = "Europe/Berlin")

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** The sheet's position and duration labels (m:ss); nothing else on screen shows a time. */
    private fun sheetTimes() = rule.onAllNodes(
        SemanticsMatcher("m:ss") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("""\d+:\d\d""").matches(it.text) }
        }
    ).fetchSemanticsNodes().size

    /** The picked language reaches Strings, and a guest lands on Rows with the server's Persian titles. */
    @Test
    fun firstRunPicksALanguageAndLandsOnRowsWithTheServersCategories() {
        rule.waitForText(Strings.selectLanguage)
        rule.tap(Strings.languageNativeLabel(AppLanguage.Persian))
        rule.waitUntil(30_000) { rule.waitForIdle(); Strings.language == AppLanguage.Persian }
        rule.waitForText(Strings.rowsDescription)
        rule.waitForText("همایون")
        rule.waitForText("چهارگاه")
    }

    /** The tapped song plays (the second of its list); back unwinds the player sheet, the open category, another tab. */
    @Test
    fun aSongOpensTheMiniPlayerAndSheetAndBackUnwindsToRows() {
        rule.startInEnglish()
        rule.tap("${Strings.categoryMainPrefix} Shur")
        rule.tap("Shur Avaz")
        val app = shadowOf(rule.activity.application)
        // The player's clock is the main looper's, which only moves when asked.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); app.peekNextStartedService() != null }
        assertEquals("Shur Avaz", app.peekNextStartedService().getStringExtra("title"))
        rule.tap(Strings.miniPlayerViewDetails)
        rule.waitUntil(30_000) { sheetTimes() == 2 }
        back()
        rule.waitUntil(30_000) { sheetTimes() == 0 }
        rule.waitForText(Strings.miniPlayerViewDetails)
        back()
        rule.waitForText(Strings.rowsDescription)
        rule.tap(Strings.navProfile)
        rule.waitForText(Strings.profileSetting)
        back()
        rule.waitForText(Strings.rowsDescription)
    }

    /** Dark mode and keep-screen-on go to the settings store, and the window flag follows; a guest can log out. */
    @Test
    fun profileSettingsPersist() {
        rule.startInEnglish()
        rule.tap(Strings.navProfile)
        rule.tap(Strings.profileDarkMode)
        rule.tap(Strings.profileSetting)
        rule.waitForText(Strings.keepScreen)
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        val store = GlobalContext.get().get<SettingsStore>()
        rule.waitUntil(30_000) {
            rule.waitForIdle()
            runBlocking { store.state.first() }.let { it.theme == AppTheme.Dark && !it.keepScreenOn }
        }
        assertEquals(0, rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A guest has the logout row, and not the support row.
        back()
        rule.waitForText(Strings.profileDarkMode)
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(Strings.profileLogout))
        assertTrue(rule.onAllNodesWithText(Strings.profileSupport).fetchSemanticsNodes().isEmpty())
    }
}
