/*
 * Checks MainRepository from the Koin graph against the local test server and SQLite. Catalogue
 * refreshes are read back through the local queries, a refresh that fails must not clear earlier
 * product rows, and the OTP login reads its code from the server's sms endpoint. Each test sets
 * the context holder and runs initKoin() in setUp before taking the repository.
 */
package asil.music.core.repository

import androidx.test.core.app.ApplicationProvider
import asil.music.TestBackend
import asil.music.core.db.AndroidContextHolder
import asil.music.core.di.AuthStoreSnapshot
import asil.music.core.di.initKoin
import asil.music.core.model.AuthorName
import asil.music.core.model.MobileVerifyRequest
import asil.music.core.model.MusicType
import asil.music.core.model.OTPVerifyRequest
import asil.music.core.model.ProductType
import asil.music.core.network.ApiService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/**
 * The catalogue and account calls through the app's Koin graph: the real Ktor client (OkHttp), ApiService and
 * MainRepository on SQLite.
 */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var repo: MainRepository

    @Before
    fun setUp() {
        AndroidContextHolder.setContext(ApplicationProvider.getApplicationContext())
        initKoin()
        repo = GlobalContext.get().get()
    }

    @Test
    fun catalogueSyncLandsInSqliteAndReadsBack() = runBlocking {
        // The three refreshes fill the local tables; every assertion below reads only through
        // local queries.
        repo.refreshCategories()
        repo.refreshMusic()
        repo.refreshQuestions()

        // The server lists Homayoun (priority 3) first; the local query orders by priority.
        assertEquals(listOf(1L, 2L, 3L), repo.localCategories().map { it.id })
        val shajarian = repo.localMusic(1, AuthorName.MOHAMMADREZA_SHAJARIAN, MusicType.NONE)
        assertEquals(listOf(11L, 12L), shajarian.map { it.id })
        assertEquals(listOf(101L, 102L), repo.localMusic(100, AuthorName.NONE, MusicType.TASNIF).map { it.id })
        // With both flags false the list must also be non-empty, because all on an empty list is
        // true and would prove nothing.
        assertTrue(repo.questionsByFlags(isNote = true, isRadif = false).all { it.isNote })
        assertTrue(repo.questionsByFlags(isNote = false, isRadif = true).all { it.isRadif })
        assertTrue(repo.questionsByFlags(isNote = false, isRadif = false).run { isNotEmpty() && all { it.isOther } })
    }

    /** A failed product fetch (here an HTTP 404 from a wrong base) throws and keeps the cached products. */
    @Test
    fun aFailedProductFetchKeepsTheCachedProducts() = runBlocking {
        repo.refreshProducts()
        // The second repository takes its first dependency from the same Koin graph, but its
        // ApiService base URL ends in /missing, so its product fetch gets a 404.
        val broken = MainRepository(GlobalContext.get().get(), ApiService(GlobalContext.get().get(), { "${TestBackend.baseUrl}/missing" }))
        assertTrue(runCatching { broken.refreshProducts() }.isFailure)
        // The rows written by the first refresh are still there after the failed one.
        assertEquals(listOf("Mahmoud Karimi"), repo.localProducts(ProductType.COACH).map { it.titleEn })
    }

    @Test
    fun loginWithTheOutboxCodeGivesATokenAndPaymentStaysInactive() = runBlocking {
        val mobile = "09120000001"
        repo.mobileVerify(MobileVerifyRequest(mobile = mobile, smsHashCode = "hash", verificationId = "v1"))
        // The code comes from the server's sms outbox for this number, so the test needs no fixed
        // OTP.
        val user = repo.otpVerify(OTPVerifyRequest(mobile = mobile, otp = outboxCode(mobile), verificationId = "v1"))
        assertTrue(user.token.isNotBlank())

        // The token goes into the Koin AuthStoreSnapshot before checkPayment, which this fresh
        // account expects to come back inactive.
        GlobalContext.get().get<AuthStoreSnapshot>().token = user.token
        // active may be null; comparing with true counts null as inactive.
        assertFalse(repo.checkPayment().active == true)
    }

    @Test
    fun aWrongCodeSurfacesTheServersMessage() = runBlocking {
        val mobile = "09120000002"
        repo.mobileVerify(MobileVerifyRequest(mobile = mobile, smsHashCode = "hash", verificationId = "v2"))
        // Picks a four-digit code that cannot match: 1111 if the real code is 0000, otherwise
        // 0000.
        val wrong = if (outboxCode(mobile) == "0000") "1111" else "0000"
        val error = runCatching { repo.otpVerify(OTPVerifyRequest(mobile, wrong, "v2")) }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().contains("The verification code is wrong"))
    }

    /**
     * Takes the last "code":"dddd" match in the sms response, the most recent code for that
     * number; with no match last() throws NoSuchElementException.
     */
    private fun outboxCode(mobile: String): String =
        Regex("\"code\"\\s*:\\s*\"(\\d{4})\"").findAll(TestBackend.get("sms?mobile=$mobile")).last().groupValues[1]
}
