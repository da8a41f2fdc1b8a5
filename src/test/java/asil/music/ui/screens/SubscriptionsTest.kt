package asil.music.ui.screens

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import asil.music.MainActivity
import asil.music.TestBackend
import asil.music.strings.Strings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An iUser without a subscription (the billing stand-in answers unpaid). */
@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    @get:Rule(order = 0)
    val device = DeviceSetup(timeZone = "Asia/Tehran")

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aLockedTopicOffersTheSubscription() {
        rule.logIn("09120000071")
        rule.tap(Strings.navChallenge)
        rule.tap(Strings.challengeTopicNoteKnown)
        rule.waitForText(Strings.subscriptionRequiredMessage)
        // The dialog's title says the same as its buy button.
        rule.onAllNodes(hasText(Strings.buySubscription) and hasClickAction()).onFirst().performClick()
        rule.waitForText(Strings.noActiveSubscribe)
        rule.waitForText("One month")
    }

    /** A plan opens the gateway's link in the browser; the return checks the payment, still unpaid. */
    @Test
    fun choosingAPlanOpensTheGatewayAndTheReturnChecksPayment() {
        rule.logIn("09120000072")
        rule.tap(Strings.navProfile)
        rule.tap(Strings.profileSubscription)
        rule.tap("Three months")
        // Other starts (the notification permission request) come first. Idling lets the link's
        // callback, posted to the main looper, run.
        var started: Intent? = null
        rule.waitUntil(30_000) {
            rule.waitForIdle()
            started = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            started != null
        }
        assertEquals("/gateway", started?.data?.path)
        println("DBG link ok")

        val checks = paymentChecks()
        rule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse("chakavak://payment-done")))
        }
        rule.waitForText(Strings.paymentFailed)
        rule.waitForText(Strings.noActiveSubscribe)
        assertTrue(paymentChecks() > checks)
        println("DBG done")
    }

    private fun paymentChecks() =
        Regex(""""[^"]*payment/check":(\d+)""").find(TestBackend.get("test/hits"))?.groupValues?.get(1)?.toInt() ?: 0
}
