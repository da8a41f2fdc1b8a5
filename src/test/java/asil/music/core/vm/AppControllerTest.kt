/*
 * Drives AppController against the local test server: bootstrap routing, the date-time gate,
 * update prompts, OTP login, version-based resync, payment, settings persistence, logout and song
 * selection. launch() builds a fresh Koin graph and controller, clock() sets the auto-time
 * settings and the default zone, and boot() runs bootstrap through the first-run language picker.
 * State is then read from controller fields while waitFor turns the Robolectric main looper. Tests
 * that change server state through the test/ endpoints put it back in finally, and tearDown
 * restores the zone and wipes DataStore.
 */
package asil.music.core.vm

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import asil.music.TestBackend
import asil.music.core.db.AndroidContextHolder
import asil.music.core.di.initKoin
import asil.music.core.model.AuthorName
import asil.music.core.model.MusicType
import asil.music.core.nav.RootRoute
import asil.music.core.repository.MainRepository
import asil.music.player.setAppContext
import asil.music.settings.AppLanguage
import com.evvaNor.DataStoreUtil
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The controller's jobs against the stand-in server, with the controller built as MainActivity builds it:
 * context holders, initKoin(), prepareForAppLaunch(). Each test is a new app process (a new Koin graph) over a
 * wiped DataStore; the clock settings and the time zone decide the iUser path.
 */
@RunWith(RobolectricTestRunner::class)
class AppControllerTest {
    /**
     * Taken at construction, before clock() changes the default, so tearDown can restore it.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var c: AppController

    @Before
    fun setUp() {
        // Berlin with automatic time is the baseline that passes the date-time gate and gives the
        // non-iUser path to Main.
        clock(auto = true, zone = "Europe/Berlin")
        c = launch(wipe = true)
    }

    /** Leaves a fresh install behind for the tests that follow in this JVM. */
    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        // Wipes through the graph built by the last launch() in the test.
        runBlocking { GlobalContext.get().get<DataStoreUtil>().wipeAll() }
    }

    @Test
    fun bootstrapForANonIUserReachesMainWithTheCatalogue() {
        val logs = logCount()
        boot()
        assertEquals(RootRoute.Main, c.rootRoute)
        assertFalse(c.isIUser)
        assertTrue(c.subscriptionActive)
        assertEquals(listOf(1L, 2L, 3L), c.categories.map { it.id })
        assertEquals(listOf("11", "12"), c.songs.map { it.id })
        // Stream URLs are built on the server base URL, so playback would hit the local server.
        assertTrue(c.songs.first().streamUrl.startsWith(TestBackend.baseUrl))
        // Bootstrap sends at least one log entry, counted as the length of the /logs array.
        assertTrue(logCount() > logs)
    }

    @Test
    fun bootstrapForAnIUserInTehranReachesAuth() {
        // The Tehran zone with automatic time gives isIUser, which routes to Auth instead of Main.
        clock(auto = true, zone = "Asia/Tehran")
        boot()
        assertTrue(c.isIUser)
        assertEquals(RootRoute.Auth, c.rootRoute)
    }

    @Test
    fun dateTimeGateHoldsTheSplashUntilAutoTimeIsOn() {
        // With automatic time off, bootstrap stops on the splash with the date-time gate shown.
        clock(auto = false, zone = "Europe/Berlin")
        boot()
        assertTrue(c.splashDateTimeGateVisible)
        assertEquals(RootRoute.Splash, c.rootRoute)

        clock(auto = true, zone = "Europe/Berlin")
        // retrySplash runs the splash checks again; with automatic time now on, the gate clears
        // and the route moves on to Main.
        c.retrySplash()
        settle()
        assertFalse(c.splashDateTimeGateVisible)
        assertEquals(RootRoute.Main, c.rootRoute)
    }

    @Test
    fun updatePromptAboveVersion52CanBeSkippedUnlessForced() {
        try {
            // A server android version of 53 without force stops bootstrap on forceUpdateMessage,
            // and continueWithoutUpdate goes on to Main.
            TestBackend.post("test/version?title=android&number=53&force=false")
            boot()
            assertNotNull(c.forceUpdateMessage)
            c.continueWithoutUpdate()
            settle()
            assertEquals(RootRoute.Main, c.rootRoute)

            // With force=true, continueWithoutUpdate leaves the route on Splash.
            TestBackend.post("test/version?title=android&number=53&force=true")
            c.retrySplash()
            settle()
            assertTrue(c.forceUpdateRequired)
            c.continueWithoutUpdate()
            settle()
            assertEquals(RootRoute.Splash, c.rootRoute)
        } finally {
            // Puts the server version back to 52 even if an assertion fails, so later tests in
            // this JVM are not stopped at the update prompt.
            TestBackend.post("test/version?title=android&number=52&force=false")
        }
    }

    @Test
    fun loginWithTheOutboxCodeReachesMainAndAWrongCodeShowsTheServersMessage() {
        clock(auto = true, zone = "Asia/Tehran")
        boot()
        c.onMobileVerified("09121110001")
        // onMobileVerified works asynchronously; the wait ends once a verificationId has arrived
        // and loading is off.
        waitFor("mobileVerify") { c.auth.verificationId.isNotBlank() && !c.loading }
        val code = outboxCode()
        c.verifyOtp(if (code == "0000") "1111" else "0000") {}
        waitFor("the wrong code") { !c.loading }
        // The server's message text is shown unchanged in error, and the route stays on Auth.
        assertEquals("The verification code is wrong", c.error)
        assertEquals(RootRoute.Auth, c.rootRoute)

        c.verifyOtp(code) {}
        waitFor("otpVerify") { !c.loading }
        assertEquals(RootRoute.Main, c.rootRoute)
        assertTrue(c.auth.token.isNotBlank())
    }

    @Test
    fun aSecondSyncRefetchesOnlyTheSectionWhoseVersionChanged() {
        boot()
        val before = hits()
        // Reads the server's current music version so the next post can raise it by exactly one.
        val music = Json.parseToJsonElement(TestBackend.get("version/findAll")).jsonArray
            .map { it.jsonObject }.first { it["title"]?.jsonPrimitive?.content == "music" }["version"]!!.jsonPrimitive.int
        // Only the music version moves, for example 4 to 5, so the next sync should refetch
        // /music/findAll once and leave the category and question counts unchanged.
        TestBackend.post("test/version?title=music&number=${music + 1}")
        c.refreshMainData()
        // Waits for the music hit count to change and loading to end before comparing all counts.
        waitFor("the refresh") { hits()["/music/findAll"] != before["/music/findAll"] && !c.loading }
        val after = hits()
        assertEquals(before["/music/findAll"]!! + 1, after["/music/findAll"])
        assertEquals(before["/category/findAll"], after["/category/findAll"])
        assertEquals(before["/question/findAll"], after["/question/findAll"])
    }

    @Test
    fun paymentRequestHandsOverTheGatewayLinkAndTheCheckStaysInactive() {
        clock(auto = true, zone = "Asia/Tehran")
        boot()
        c.onMobileVerified("09121110002")
        waitFor("mobileVerify") { c.auth.verificationId.isNotBlank() && !c.loading }
        c.verifyOtp(outboxCode()) {}
        waitFor("otpVerify") { !c.loading }
        assertFalse(c.subscriptionActive)

        // link stays null until one of the three callbacks sets it; the other two write marker
        // text, so a wrong branch fails startsWith with that text as the message.
        var link: String? = null
        c.requestSubscriptionPayment(
            plan = c.subscriptions.first(),
            onLink = { link = it },
            onAlreadyActive = { link = "already active" },
            onFailure = { link = "failure" },
        )
        waitFor("the pay link") { link != null }
        assertTrue(link!!, link!!.startsWith("${TestBackend.baseUrl}/gateway?order="))

        // Taken before the return so the wait can tell that a new check arrived; it is null if the
        // path was never hit, and the comparison still works.
        val checks = hits()["/payment/check"]
        c.notifyPaymentReturnFromGateway()
        waitFor("the payment check") { hits()["/payment/check"] != checks && !c.loading }
        assertFalse(c.subscriptionActive)
        assertEquals(listOf(1L, 2L, 3L), c.subscriptions.map { it.id })
    }

    @Test
    fun persistedSettingsSurviveANewController() {
        boot()
        val chosen = c.settings.copy(language = AppLanguage.Persian, keepScreenOn = false, fontScale = 1.3f)
        c.persistSettings(chosen)
        // Polls the raw preference until keepScreenOn is stored as "false", so the next controller
        // reads persisted values.
        waitFor("the settings write") { stored("keepScreenOn") == "false" }

        // Rebuilds Koin and the controller without wiping DataStore, like a new app process over
        // the same files.
        c = launch(wipe = false)
        boot()
        assertEquals(RootRoute.Main, c.rootRoute)
        assertEquals(chosen, c.settings)
    }

    @Test
    fun logoutWipesTheDataAndReturnsToTheSplash() {
        boot()
        c.logout()
        // Logout ends on the first-run language picker, so the wait keys on it rather than on the
        // route alone.
        waitFor("the splash after logout") { c.splashLanguagePickerVisible && !c.loading }
        assertEquals(RootRoute.Splash, c.rootRoute)
        assertTrue(c.categories.isEmpty())
        // Both stores are cleared: the repository has no music rows and the preferences have no
        // language key.
        assertFalse(GlobalContext.get().get<MainRepository>().hasMusic())
        assertNull(stored("language"))
    }

    @Test
    fun listenAndRowsSelectTheirSongsInPriorityOrder() {
        boot()
        c.openListenCategory(MusicType.TASNIF)
        assertEquals(listOf("101", "102"), c.listenSongs.map { it.id })
        c.loadCategoryMusic(1, AuthorName.MOHAMMADREZA_SHAJARIAN)
        assertEquals(listOf("11", "12"), c.songs.map { it.id })
        c.onAuthorSelected(AuthorName.MAHMOUD_KARIMI)
        assertEquals(listOf("13"), c.songs.map { it.id })
        // Category 2 has no Karimi rows: the author-less rows stand in.
        c.loadCategoryMusic(2, AuthorName.MAHMOUD_KARIMI)
        assertEquals(listOf("23"), c.songs.map { it.id })
    }

    /** MainActivity.onCreate's start; initKoin() runs once per process, so its guard goes with Koin. */
    private fun launch(wipe: Boolean): AppController {
        val app = ApplicationProvider.getApplicationContext<Application>()
        setAppContext(app)
        AndroidContextHolder.setContext(app)
        // stopKoin drops the old graph, and the private static started flag in KoinKt is reset by
        // reflection so the next initKoin() builds a new graph.
        stopKoin()
        Class.forName("asil.music.core.di.KoinKt").getDeclaredField("started")
            .apply { isAccessible = true }.setBoolean(null, false)
        initKoin()
        // The wipe comes after initKoin() because DataStoreUtil is taken from the new graph.
        if (wipe) runBlocking { GlobalContext.get().get<DataStoreUtil>().wipeAll() }
        // prepareForAppLaunch runs before any bootstrap, as boot() expects.
        return GlobalContext.get().get<AppController>().apply { prepareForAppLaunch() }
    }

    /** bootstrap() (through the first run's language picker) until the splash settles. */
    private fun boot() {
        c.bootstrap()
        settle()
        // After a wipe the first bootstrap stops at the language picker; picking English resumes
        // it, and settle() waits again.
        if (c.splashLanguagePickerVisible) {
            c.onSplashLanguagePicked(AppLanguage.English)
            settle()
        }
    }

    /**
     * Settled means loading is off and either the route has left Splash or a splash screen is
     * waiting for input: language picker, date-time gate, VPN or proxy gate, retry, or an update
     * message.
     */
    private fun settle() = waitFor("the splash to settle") {
        !c.loading && (c.rootRoute != RootRoute.Splash || c.splashLanguagePickerVisible ||
            c.splashDateTimeGateVisible || c.splashVpnProxyGateVisible || c.splashShowRetry || c.forceUpdateMessage != null)
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            // Runs posted main-thread work on each pass; without it the controller's updates would
            // never land, and the 30 s real-time limit fails through check with the awaited name.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun clock(auto: Boolean, zone: String) {
        val resolver = ApplicationProvider.getApplicationContext<Application>().contentResolver
        // AUTO_TIME and AUTO_TIME_ZONE are always set together, both 1 or both 0.
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, if (auto) 1 else 0)
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, if (auto) 1 else 0)
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
    }

    /**
     * A leading + in the stored mobile is sent as %2B, since a bare + in a query string reads as a
     * space.
     */
    private fun outboxCode(): String =
        Regex("\"code\"\\s*:\\s*\"(\\d{4})\"").findAll(TestBackend.get("sms?mobile=${c.auth.mobile.replace("+", "%2B")}"))
            .last().groupValues[1]

    /**
     * Maps each request path to how often the server has served it, for the before-and-after
     * comparisons.
     */
    private fun hits(): Map<String, Int> =
        Json.parseToJsonElement(TestBackend.get("test/hits")).jsonObject.mapValues { it.value.jsonPrimitive.int }

    private fun logCount() = Json.parseToJsonElement(TestBackend.get("logs")).jsonArray.size

    /**
     * Reads a string key straight from the DataStore preferences, or null when it is absent.
     */
    private fun stored(key: String): String? =
        runBlocking { GlobalContext.get().get<DataStoreUtil>().dataStore.data.first()[stringPreferencesKey(key)] }
}
