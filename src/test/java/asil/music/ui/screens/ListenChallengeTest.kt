package asil.music.ui.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import asil.music.MainActivity
import asil.music.TestBackend
import asil.music.strings.Strings
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Listen and Challenge tabs as a guest, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ListenChallengeTest {
    @get:Rule(order = 0)
    val device = DeviceSetup(timeZone = "Europe/Berlin")

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun start() = rule.startInEnglish()

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun playFromAGenre() {
        rule.tap(Strings.navListen)
        rule.tap(Strings.tasnif)
        rule.tap("Tasnif of Spring")
        // The title shows twice once the mini player carries it.
        rule.waitForText(Strings.miniPlayerViewDetails)
        rule.waitForText("Tasnif of Spring", count = 2)
        rule.waitUntil(30_000) { rule.waitForIdle(); "CategoryReward" in TestBackend.get("logs") }
        back()
        rule.waitForText(Strings.folklore)
    }

    /** Two right answers and one wrong; the server names the right one by its Persian text. */
    @Test
    fun finishAQuiz() {
        rule.tap(Strings.navChallenge)
        rule.tap(Strings.challengeTopicRadif)
        val answers = mapOf("Mahur" to "Shur", "Segah" to "Chahargah", "Rast-Panjgah" to "Shur")
        repeat(3) { step ->
            rule.waitForText("${step + 1} / 3")
            val (_, answer) = answers.entries.first { rule.onAllNodesWithText(it.key).fetchSemanticsNodes().isNotEmpty() }
            rule.tap(answer)
            rule.tap(if (step < 2) Strings.next else Strings.seeResult)
        }
        rule.waitForText(Strings.questionTotal(3))
        rule.waitForText(Strings.correctCount(2))
        rule.waitForText(Strings.incorrectCount(1))
        rule.waitUntil(30_000) { rule.waitForIdle(); "QuestionReward" in TestBackend.get("logs") }
    }

    @Test
    fun backStepsThroughThePhases() {
        rule.tap(Strings.navChallenge)
        rule.tap(Strings.challengeTopicRadif)
        rule.tap(Strings.next)
        rule.tap(Strings.next)
        rule.tap(Strings.seeResult)
        rule.waitForText(Strings.noneAnswer(3))
        back()
        rule.waitForText(Strings.seeResult)
        back()
        rule.waitForText(Strings.challengeTip)
        back()
        rule.waitForText(Strings.rowsDescription)
    }
}
