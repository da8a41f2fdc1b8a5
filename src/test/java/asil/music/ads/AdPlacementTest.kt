package asil.music.ads

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import asil.music.TestBackend
import asil.music.core.db.AndroidContextHolder
import asil.music.core.di.initKoin
import asil.music.player.setAppContext
import asil.music.theme.setHostActivity
import com.evvaNor.DataStoreUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The ad placement as Koin builds it, with the ad stand-in on a host activity and the stand-in server's log. */
@RunWith(RobolectricTestRunner::class)
class AdPlacementTest {
    private lateinit var ads: AdPlacementController
    private lateinit var store: DataStoreUtil

    @Before
    fun setUp() {
        val app: Application = ApplicationProvider.getApplicationContext()
        setAppContext(app)
        AndroidContextHolder.setContext(app)
        initKoin()
        setHostActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        ads = GlobalContext.get().get()
        store = GlobalContext.get().get()
    }

    /**
     * Runs a placement call off the main thread (it switches to Main itself) while the main looper turns, then
     * leaves time for the background write of the last-shown time that a shown ad launches.
     */
    private fun place(call: suspend AdPlacementController.() -> Unit) {
        val job = CoroutineScope(Dispatchers.IO).launch { ads.call() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        Thread.sleep(500)
    }

    private fun serverLogs(description: String) = Regex("\\{[^{}]*\"$description\"[^{}]*\\}").findAll(TestBackend.get("logs")).map { it.value }.toList()

    private fun waitForLogs(description: String, count: Int): List<String> {
        val deadline = System.currentTimeMillis() + 20_000
        while (serverLogs(description).size < count) {
            check(System.currentTimeMillis() < deadline) { "no $description log" }
            Thread.sleep(50)
        }
        return serverLogs(description)
    }

    private fun lastShown(): Long = runBlocking { store.read("admob.interstitial.last_ms", 0L)!! }

    @Test
    fun oneInterstitialPerHourAndNoneForSubscribedIranianUser() {
        val logsBefore = serverLogs("CategoryReward").size
        place { onCategoryDetailOpened(isIranianRegionUser = true, subscriptionActive = false) }
        waitForLogs("CategoryReward", logsBefore + 1)
        val first = lastShown()
        assertTrue(first > 0)
        // Within the hour: no second ad.
        place { onCategoryDetailOpened(isIranianRegionUser = true, subscriptionActive = false) }
        assertEquals(first, lastShown())
        assertEquals(logsBefore + 1, serverLogs("CategoryReward").size)
        // The hour has passed (test code sets the last-shown time back): the next one shows.
        val anHourAgo = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61)
        runBlocking { store.write("admob.interstitial.last_ms", anHourAgo) }
        place { onCategoryDetailOpened(isIranianRegionUser = false, subscriptionActive = true) }
        waitForLogs("CategoryReward", logsBefore + 2)
        assertTrue(lastShown() > anHourAgo)
        // An Iranian-region user with an active subscription sees none, whatever the time.
        runBlocking { store.write("admob.interstitial.last_ms", anHourAgo) }
        place { onCategoryDetailOpened(isIranianRegionUser = true, subscriptionActive = true) }
        assertEquals(anHourAgo, lastShown())
        assertEquals(logsBefore + 2, serverLogs("CategoryReward").size)
    }

    @Test
    fun rewardedAdOnQuizStartLogsSeenAd() {
        val logsBefore = serverLogs("QuestionReward").size
        place { onChallengeQuizStarted(isIranianRegionUser = false, subscriptionActive = false) }
        val log = waitForLogs("QuestionReward", logsBefore + 1).last()
        assertTrue(log, log.contains("\"seenAd\":true"))
        assertTrue(log, log.contains("foreign user - loadRewardedAd(rewardAmount: 10) - challenge"))
    }
}
