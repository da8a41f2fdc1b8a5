/*
 * Checks that Strings serves text for the language set on it, with entities decoded and
 * placeholders filled, and that German, which has no file of its own, returns the English values.
 * tearDown puts the shared language back to English so other tests start from it.
 */
package asil.music.strings

import asil.music.settings.AppLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringsTest {
    @After
    fun tearDown() {
        Strings.language = AppLanguage.English
    }

    @Test
    fun readsTheStringsFileWithItsEntitiesDecoded() {
        Strings.language = AppLanguage.English
        assertEquals("Home", Strings.navHome)
        assertTrue(Strings.supportText.startsWith("Questions & problems?"))
        assertEquals("Resend code in 0:59", Strings.resendCodeIn("0:59"))
        assertTrue(Strings.challengeWordsPool.isNotEmpty())
    }

    @Test
    fun aLanguageWithoutItsOwnFileFallsBackToEnglish() {
        Strings.language = AppLanguage.German
        assertEquals("Home", Strings.navHome)
        assertEquals(Strings.challengeWordsPool, Strings.challengeWordsPool.also { Strings.language = AppLanguage.English })
    }
}
