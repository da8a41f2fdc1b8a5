package asil.music.ui.screens

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import asil.music.TestBackend
import asil.music.settings.AppLanguage
import asil.music.strings.Strings
import org.junit.rules.ExternalResource
import java.util.TimeZone

/**
 * The device as the splash gates read it, set before MainActivity starts: automatic date and time
 * on, and the time zone that decides the iUser path (Asia/Tehran) or the guest path.
 */
class DeviceSetup(private val timeZone: String) : ExternalResource() {
    private val original = TimeZone.getDefault()

    override fun before() {
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1)
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, 1)
        TimeZone.setDefault(TimeZone.getTimeZone(timeZone))
    }

    override fun after() = TimeZone.setDefault(original)
}

fun ComposeTestRule.waitForText(text: String, count: Int = 1) =
    waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().size >= count }

fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    onAllNodesWithText(text).onFirst().performClick()
}

/** First run: picks English at the language gate; a guest then lands on the main tabs. */
fun ComposeTestRule.startInEnglish() {
    tap(Strings.languageNativeLabel(AppLanguage.English))
}

/** The iUser path: English, then the mobile number and the code from the stand-in's SMS outbox. */
fun ComposeTestRule.logIn(mobile: String) {
    val code = askForCode(mobile)
    onAllNodesWithText(Strings.verificationCode).onFirst().performTextInput(code)
    waitForText(Strings.navChallenge)
}

/** English, then the mobile number as typed (in any digits); returns the code from the stand-in's SMS outbox (kept as +98…). */
fun ComposeTestRule.askForCode(typedMobile: String): String {
    startInEnglish()
    waitForText(Strings.mobile)
    onAllNodesWithText(Strings.mobile).onFirst().performTextInput(typedMobile)
    tap(Strings.continueLabel)
    waitForText(Strings.verificationCode)
    val mobile = typedMobile.map { it.digitToInt() }.joinToString("")
    return Regex("""code: (\d{4})""").findAll(TestBackend.get("sms?mobile=%2B98${mobile.drop(1)}")).last().groupValues[1]
}
