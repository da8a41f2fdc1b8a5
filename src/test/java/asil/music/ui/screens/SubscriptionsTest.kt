package asil.music.ui.screens

import android.app.Instrumentation
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import asil.music.MainActivity
import asil.music.TestBackend
import asil.music.strings.Strings
import com.taltetec.getAppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** An iUser without a subscription (the billing stand-in answers unpaid). */
@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    @get:Rule(order = 0)
    val device = DeviceSetup(timeZone = "Asia/Tehran")

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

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
        // Idling lets the link's callback, posted to the main looper, run.
        var started: Intent? = null
        rule.waitUntil(30_000) {
            rule.waitForIdle()
            started = nextViewIntent()
            started != null
        }
        assertEquals("/gateway", started?.data?.path)

        val checks = paymentChecks()
        rule.runOnUiThread {
            val launch = rule.activity.intent
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse("chakavak://payment-done")))
            // MainActivity keeps the new intent; ActivityScenario knows its activity by the launch one.
            rule.activity.intent = launch
        }
        rule.waitForText(Strings.paymentFailed)
        rule.waitForText(Strings.noActiveSubscribe)
        assertTrue(paymentChecks() > checks)
    }

    /**
     * openUrl starts from the Application that com/taltetec/Util_android.kt resolves once per class
     * loader, under Robolectric possibly an earlier test's; that application's instrumentation keeps
     * the starts. Other starts (the notification permission request) are skipped.
     */
    private fun nextViewIntent(): Intent? {
        val thread = ReflectionHelpers.getField<Any>((getAppContext() as ContextWrapper).baseContext, "mMainThread")
        val instrumentation = ReflectionHelpers.callInstanceMethod<Instrumentation>(thread, "getInstrumentation")
        val starts = shadowOf(instrumentation)
        return generateSequence { ReflectionHelpers.callInstanceMethod<Intent?>(starts, "getNextStartedActivity") }
            .firstOrNull { it.action == Intent.ACTION_VIEW }
    }

    private fun paymentChecks() =
        Regex(""""[^"]*payment/check":(\d+)""").find(TestBackend.get("test/hits"))?.groupValues?.get(1)?.toInt() ?: 0
}
