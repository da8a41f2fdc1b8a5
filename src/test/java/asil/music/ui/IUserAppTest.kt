package asil.music.ui

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import asil.music.MainActivity
import asil.music.NavTab
import asil.music.core.nav.DetailRoute
import asil.music.core.vm.AppController
import asil.music.strings.Strings
import asil.music.ui.screens.DeviceSetup
import asil.music.ui.screens.askForCode
import asil.music.ui.screens.tap
import asil.music.ui.screens.waitForText
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** App() on the iUser path (Asia/Tehran): login, the subscription lock, logout. */
@RunWith(RobolectricTestRunner::class)
class IUserAppTest {
    /**
     * order = 0 makes this the outer rule, so its setup runs before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val device = DeviceSetup(timeZone = "Asia/Tehran")

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, not a stored value: each read looks up the controller in the current Koin
     * graph, which is stopped after every test.
     */
    private val controller get() = GlobalContext.get().get<AppController>()

    /** Enters the mobile number and the code from the stand-in's SMS outbox (the server stores +98…). */
    private fun logIn(wrongCodeFirst: Boolean = false, typedMobile: String = "09121234567") {
        val code = rule.askForCode(typedMobile)
        val field = rule.onAllNodesWithText(Strings.verificationCode).onFirst()
        if (wrongCodeFirst) {
            // Worked example: code "0417" is typed as "0418", and "9999" wraps to "0000". The
            // typed code keeps four digits and always differs from a four-digit code.
            field.performTextInput("%04d".format((code.toInt() + 1) % 10_000))
            rule.waitForText("The verification code is wrong")
            rule.tap(Strings.close)
            // Clearing the field keeps the right code from being appended to the wrong one.
            field.performTextClearance()
        }
        field.performTextInput(code)
        rule.waitForText(Strings.navChallenge)
    }

    /** The number is typed in Persian digits. */
    @Test
    fun anIUserLogsInWithTheOutboxCodeAfterTheServerRejectsAWrongOne() {
        logIn(wrongCodeFirst = true, typedMobile = "۰۹۱۲۱۲۳۴۵۶۷")
        rule.waitForText(Strings.rowsDescription)
        assertTrue(controller.auth.token.isNotBlank())
    }

    /** The SMS Retriever's broadcast fills in the code; the same broadcast sent without its permission is ignored. */
    @Test
    fun theRetrieversSmsFillsInTheCodeAndAnUnprotectedBroadcastIsIgnored() {
        val code = rule.askForCode("09121234567")
        val sms = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Chakavak code: $code")
        rule.activity.application.sendBroadcast(sms)
        rule.waitForIdle()
        // Sent without the retriever's send permission, the broadcast must not fill in the field,
        // so the code appears nowhere on screen.
        assertTrue(rule.onAllNodesWithText(code).fetchSemanticsNodes().isEmpty())
        // With the permission, the code is filled in and login completes without any typing.
        rule.activity.application.sendBroadcast(sms, SmsRetriever.SEND_PERMISSION)
        rule.waitForText(Strings.rowsDescription)
        assertTrue(controller.auth.token.isNotBlank())
    }

    /** Unpaid (the billing stand-in answers unpaid), every category after the first is locked. */
    @Test
    fun aLockedCategoryOffersTheSubscription() {
        logIn()
        rule.tap("Chahargah")
        rule.waitForText(Strings.subscriptionRequiredMessage)
        rule.onAllNodes(hasText(Strings.buySubscription) and hasClickAction()).onFirst().performClick()
        // Calling waitForIdle inside the condition lets Compose settle between checks of the
        // controller's route.
        rule.waitUntil(30_000) { rule.waitForIdle(); controller.detailRoute == DetailRoute.Subscriptions }
        assertEquals(NavTab.Profile, controller.currentTab)
    }

    @Test
    fun loggingOutReturnsToTheSplashWithTheDataWiped() {
        logIn()
        rule.tap(Strings.navProfile)
        rule.waitForText(Strings.profileSetting)
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(Strings.profileLogout))
        rule.tap(Strings.profileLogout)
        rule.tap(Strings.yes)
        // The language picker is the first-run screen, so its return shows the app has started
        // over.
        rule.waitForText(Strings.selectLanguage)
        assertTrue(controller.auth.token.isBlank())
    }
}
