package asil.music.ui

import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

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

    /** Back unwinds in order: the player sheet, the open category, another tab back to Rows. */
    @Test
    fun aSongOpensTheMiniPlayerAndSheetAndBackUnwindsToRows() {
        rule.startInEnglish()
        rule.tap("${Strings.categoryMainPrefix} Shur")
        rule.tap("Morning Bird")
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

    /** Dark mode and keep-screen-on go to the settings store, and the window flag follows. */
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
    }
}
