/*
 * Loads localized strings and string arrays from per-language XML resource files, parses them with
 * regular expressions into maps, and serves them through properties that re-read the selected
 * language on every access. All five language packs are read together on the first lookup, which
 * blocks the calling thread until they are loaded. Each lookup tries the active language, then
 * English, then returns the key itself. Entries that need values replace `{name}` placeholders
 * through `format`. Changing `language` takes effect on the next property read, without reloading
 * anything.
 */
package asil.music.strings

import asil.music.settings.AppLanguage
import velmera.composeapp.generated.resources.Res
import kotlinx.coroutines.runBlocking

object Strings {

    /**
     * Shared selection read by every lookup at call time. Strings a caller has already obtained
     * keep the language they were read in.
     */
    var language: AppLanguage = AppLanguage.English

    /**
     * One language's parsed content: plain entries keyed by their name attribute, and arrays keyed
     * by name with their items in document order.
     */
    private data class LanguagePack(
        val strings: Map<String, String>,
        val arrays: Map<String, List<String>>
    )

    /**
     * Built once, on the first access to any lookup. `runBlocking` holds the caller while the five
     * `loadPack` calls run one after another. A file that cannot be read becomes an empty pack
     * rather than an error, so that language then falls back to English key by key.
     */
    private val languagePacks: Map<AppLanguage, LanguagePack> by lazy {
        runBlocking {
            mapOf(
                AppLanguage.English to loadPack("files/values/strings.xml"),
                AppLanguage.German to loadPack("files/values-de/strings.xml"),
                AppLanguage.Turkish to loadPack("files/values-tr/strings.xml"),
                AppLanguage.Arabic to loadPack("files/values-ar/strings.xml"),
                AppLanguage.Persian to loadPack("files/values-fa/strings.xml")
            )
        }
    }

    private suspend fun loadPack(path: String): LanguagePack {
        // `runCatching` turns any read failure into an empty string, and `parseXmlBundle` maps
        // that to an empty pack. `decodeToString` decodes the bytes as UTF-8.
        val content = runCatching { Res.readBytes(path).decodeToString() }.getOrDefault("")
        return parseXmlBundle(content)
    }

    private fun parseXmlBundle(xml: String): LanguagePack {
        if (xml.isBlank()) return LanguagePack(emptyMap(), emptyMap())
        // These are regular expressions, not an XML parser. An entry matches only when
        // `name="..."` is the tag's sole attribute and is followed directly by `>`, so a tag with
        // any other attribute is skipped. The lazy `.*?` with DOT_MATCHES_ALL lets a value span
        // lines but ends it at the first closing tag. `<string-array` never matches the first
        // pattern, because it requires whitespace right after `<string`.
        val stringPattern = Regex("<string\\s+name=\"([^\"]+)\">(.*?)</string>", RegexOption.DOT_MATCHES_ALL)
        val arrayPattern = Regex("<string-array\\s+name=\"([^\"]+)\">(.*?)</string-array>", RegexOption.DOT_MATCHES_ALL)
        val itemPattern = Regex("<item>(.*?)</item>", RegexOption.DOT_MATCHES_ALL)

        // `associate` keeps the last match when a name repeats. Values are trimmed before entity
        // decoding, so whitespace written as an entity survives.
        val strings = stringPattern.findAll(xml).associate { match ->
            val name = match.groupValues[1]
            val value = match.groupValues[2].trim().decodeXml()
            name to value
        }
        val arrays = arrayPattern.findAll(xml).associate { match ->
            val name = match.groupValues[1]
            // Items are searched only inside this array's body. They keep their order and are
            // trimmed and decoded like plain strings. An array with no `<item>` maps to an empty
            // list.
            val items = itemPattern.findAll(match.groupValues[2]).map { it.groupValues[1].trim().decodeXml() }.toList()
            name to items
        }
        return LanguagePack(strings = strings, arrays = arrays)
    }

    /**
     * `&amp;` is replaced last so that an escaped entity decodes only one level. For example,
     * `&amp;lt;` becomes `&lt;`, not `<`.
     */
    private fun String.decodeXml(): String = replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&apos;", "'")
        .replace("&amp;", "&")

    /**
     * Recomputed on every read. A language absent from the map uses the English pack.
     */
    private val activePack: LanguagePack
        get() = languagePacks[language] ?: fallbackPack

    /**
     * The English entry is always present in the map, but it is empty if its file failed to load.
     * The trailing empty pack only covers a missing English entry.
     */
    private val fallbackPack: LanguagePack
        get() = languagePacks[AppLanguage.English] ?: LanguagePack(emptyMap(), emptyMap())
    private val activeStrings: Map<String, String>
        get() = activePack.strings
    /**
     * Uses the active language's `challengeWordsPool` array if it exists, even when that array is
     * empty. Otherwise it uses English's array, or an empty list.
     */
    private val activeChallengeWords: List<String>
        get() = activePack.arrays["challengeWordsPool"] ?: fallbackPack.arrays["challengeWordsPool"].orEmpty()

    private fun lookupString(key: String): String {
        // Returning the key keeps the UI running and shows the raw key for any entry missing in
        // both packs. An entry present with an empty value is returned as empty, not replaced.
        return activeStrings[key] ?: fallbackPack.strings[key] ?: key
    }

    /**
     * Replaces every occurrence of `{name}` with `value.toString()`, one parameter at a time in
     * argument order. Placeholders with no matching parameter stay as written. Because
     * replacements run in sequence, text inserted by an earlier parameter is searched again by
     * later ones. For example, `Level {current} of {total}` with current=3 and total=10 becomes
     * `Level 3 of 10`.
     */
    private fun format(key: String, vararg params: Pair<String, Any>): String {
        var output = lookupString(key)
        params.forEach { (name, value) ->
            output = output.replace("{$name}", value.toString())
        }
        return output
    }

    /**
     * The `when` covers every AppLanguage without an else branch, so adding a language requires a
     * branch here. Each label is looked up in the currently active pack.
     */
    fun languageNativeLabel(appLanguage: AppLanguage): String = when (appLanguage) {
        AppLanguage.English -> lookupString("languageNativeEnglish")
        AppLanguage.German -> lookupString("languageNativeGerman")
        AppLanguage.Turkish -> lookupString("languageNativeTurkish")
        AppLanguage.Arabic -> lookupString("languageNativeArabic")
        AppLanguage.Persian -> lookupString("languageNativePersian")
    }

    /**
     * Each property looks its key up on every read instead of caching the result, so it always
     * follows the current `language`.
     */
    val navHome: String get() = lookupString("navHome")
    val navRows: String get() = lookupString("navRows")
    val navSongs: String get() = lookupString("navSongs")
    val navListen: String get() = lookupString("navListen")
    val navChallenge: String get() = lookupString("navChallenge")
    val navProfile: String get() = lookupString("navProfile")

    val authLoginOtpTitle: String get() = lookupString("authLoginOtpTitle")
    val authVerifyOtpTitle: String get() = lookupString("authVerifyOtpTitle")
    val otpSupportWarning: String get() = lookupString("otpSupportWarning")
    val resendCode: String get() = lookupString("resendCode")
    /**
     * Each read returns a new lambda. The lookup and substitution run only when the lambda is
     * invoked, so they use the language active at that moment. Here `{time}` receives the passed
     * text.
     */
    val resendCodeIn: (String) -> String get() = { timeText -> format("resendCodeIn", "time" to timeText) }

    val bestSongs: String get() = lookupString("bestSongs")
    val bestSongsTip: String get() = lookupString("bestSongsTip")
    val rowsDescription: String get() = lookupString("rowsDescription")
    val tasnif: String get() = lookupString("tasnif")
    val avazha: String get() = lookupString("avazha")
    val solo: String get() = lookupString("solo")
    val folklore: String get() = lookupString("folklore")
    val noLyrics: String get() = lookupString("noLyrics")
    val noAudio: String get() = lookupString("noAudio")

    val settings: String get() = lookupString("settings")
    val languageSetting: String get() = lookupString("languageSetting")
    val fontSize: String get() = lookupString("fontSize")
    val theme: String get() = lookupString("theme")
    val themeSystem: String get() = lookupString("themeSystem")
    val themeLight: String get() = lookupString("themeLight")
    val themeDark: String get() = lookupString("themeDark")
    val lyrics: String get() = lookupString("lyrics")
    val repeat: String get() = lookupString("repeat")
    val speed: String get() = lookupString("speed")
    /**
     * The Float is inserted through `toString`, so 1.5f gives `1.5` and 1f gives `1.0` in place of
     * `{speed}`.
     */
    val speedLabel: (Float) -> String get() = { speedValue -> format("speedLabel", "speed" to speedValue) }
    val speedChipLabel: (Float) -> String get() = { speedValue -> format("speedChipLabel", "speed" to speedValue) }

    val splashLoading: String get() = lookupString("splashLoading")
    val mobile: String get() = lookupString("mobile")
    val mobileHint: String get() = lookupString("mobileHint")
    val verificationCode: String get() = lookupString("verificationCode")
    val continueLabel: String get() = lookupString("continueLabel")
    val verifyLabel: String get() = lookupString("verifyLabel")
    val refresh: String get() = lookupString("refresh")
    val logout: String get() = lookupString("logout")
    val subscriptions: String get() = lookupString("subscriptions")
    val questions: String get() = lookupString("questions")

    val challengeTopicRadif: String get() = lookupString("challengeTopicRadif")
    val challengeTopicNoteKnown: String get() = lookupString("challengeTopicNoteKnown")
    val challengeTopicListen: String get() = lookupString("challengeTopicListen")
    val challengeTopicAmirzaei: String get() = lookupString("challengeTopicAmirzaei")
    /**
     * Two placeholders are filled in order. For example, (2, 5) puts 2 into `{current}` and 5 into
     * `{total}`.
     */
    val wordsLevel: (Int, Int) -> String get() = { current, total -> format("wordsLevel", "current" to current, "total" to total) }
    val wordsSolved: (Int, Int) -> String get() = { solved, total -> format("wordsSolved", "solved" to solved, "total" to total) }
    val wordsNeedChars: (Int) -> String get() = { count -> format("wordsNeedChars", "count" to count) }
    val wordsCheck: String get() = lookupString("wordsCheck")
    val wordsClear: String get() = lookupString("wordsClear")
    val wordsShuffle: String get() = lookupString("wordsShuffle")
    val wordsNext: String get() = lookupString("wordsNext")
    val wordsCorrect: String get() = lookupString("wordsCorrect")
    val wordsWrong: String get() = lookupString("wordsWrong")
    val wordsCompleteTitle: String get() = lookupString("wordsCompleteTitle")
    val wordsPlayAgain: String get() = lookupString("wordsPlayAgain")
    val musicChallenge: String get() = lookupString("musicChallenge")
    val challengeTip: String get() = lookupString("challengeTip")
    val aboutImage: String get() = lookupString("aboutImage")
    val aboutSound: String get() = lookupString("aboutSound")
    val seeResult: String get() = lookupString("seeResult")
    val next: String get() = lookupString("next")
    val previous: String get() = lookupString("previous")
    /**
     * The parameter name is empty, so the placeholder searched for is `{}`. Every `{}` in the
     * entry receives the number. For example, `Total: {}` with 12 becomes `Total: 12`.
     */
    val questionTotal: (Int) -> String get() = { total -> format("questionTotal", "" to total) }
    val correctCount: (Int) -> String get() = { total -> format("correctCount", "" to total) }
    val incorrectCount: (Int) -> String get() = { total -> format("incorrectCount", "" to total) }
    val noneAnswer: (Int) -> String get() = { total -> format("noneAnswer", "" to total) }
    val challengeResult: String get() = lookupString("challengeResult")
    val close: String get() = lookupString("close")
    val later: String get() = lookupString("later")
    val errorGeneric: String get() = lookupString("errorGeneric")
    val buySubscription: String get() = lookupString("buySubscription")
    val cancel: String get() = lookupString("cancel")

    val profileSubscription: String get() = lookupString("profileSubscription")
    val profileSetting: String get() = lookupString("profileSetting")
    val profileDarkMode: String get() = lookupString("profileDarkMode")
    val profileStarComment: String get() = lookupString("profileStarComment")
    val profileSupport: String get() = lookupString("profileSupport")
    val profileLogout: String get() = lookupString("profileLogout")
    val askExit: String get() = lookupString("askExit")
    val yes: String get() = lookupString("yes")
    val no: String get() = lookupString("no")
    val supportText: String get() = lookupString("supportText")
    val connectSupport: String get() = lookupString("connectSupport")
    val socialInstagram: String get() = lookupString("socialInstagram")
    val socialTelegram: String get() = lookupString("socialTelegram")
    val socialBale: String get() = lookupString("socialBale")
    val socialRubika: String get() = lookupString("socialRubika")
    val appLanguage: String get() = lookupString("appLanguage")
    val appFontSize: String get() = lookupString("appFontSize")
    val farsi: String get() = lookupString("farsi")
    val english: String get() = lookupString("english")
    val selectLanguage: String get() = lookupString("selectLanguage")
    val keepScreen: String get() = lookupString("keepScreen")
    val lyricFontSize: String get() = lookupString("lyricFontSize")
    val testLyric: String get() = lookupString("testLyric")
    val validUntil: String get() = lookupString("validUntil")
    val noActiveSubscribe: String get() = lookupString("noActiveSubscribe")
    val payTip: String get() = lookupString("payTip")
    val subscriptionRequiredMessage: String get() = lookupString("subscriptionRequiredMessage")
    val toman: String get() = lookupString("toman")
    val loadingPay: String get() = lookupString("loadingPay")
    val paymentSuccess: String get() = lookupString("paymentSuccess")
    val paymentFailed: String get() = lookupString("paymentFailed")
    val apply: String get() = lookupString("apply")
    val youHaveActive: String get() = lookupString("youHaveActive")

    val musicTermsTitle: String get() = lookupString("musicTermsTitle")
    val coachesTitle: String get() = lookupString("coachesTitle")
    val instrumentsTitle: String get() = lookupString("instrumentsTitle")
    val appBrand: String get() = lookupString("appBrand")

    val serverLogPlatformAndroid: String get() = lookupString("serverLogPlatformAndroid")
    val serverLogPlatformIos: String get() = lookupString("serverLogPlatformIos")
    /**
     * Same `{}` placeholder as the counts above. The Boolean is inserted as the text `true` or
     * `false`.
     */
    val serverLogSplashDescription: (Boolean) -> String get() = { allow -> format("serverLogSplashDescription", "" to allow) }
    val serverLogRowsDescription: (Boolean) -> String get() = { allow -> format("serverLogRowsDescription", "" to allow) }

    /**
     * The given version text replaces `{version}`.
     */
    val appVersionLabel: (String) -> String get() = { version -> format("appVersionLabel", "version" to version) }
    val updateTitle: String get() = lookupString("updateTitle")
    val updateAction: String get() = lookupString("updateAction")
    val updateForceStoreMessage: String get() = lookupString("updateForceStoreMessage")
    val updateForceDirectMessage: String get() = lookupString("updateForceDirectMessage")
    val updateAvailableMessage: String get() = lookupString("updateAvailableMessage")
    val networkRetryMessage: String get() = lookupString("networkRetryMessage")

    val splashInternetDisconnectedTitle: String get() = lookupString("splashInternetDisconnectedTitle")
    val splashInternetDisconnectedMessage: String get() = lookupString("splashInternetDisconnectedMessage")
    val splashConnectionFailedTitle: String get() = lookupString("splashConnectionFailedTitle")
    val splashConnectionFailedMessage: String get() = lookupString("splashConnectionFailedMessage")
    val splashRetryAction: String get() = lookupString("splashRetryAction")
    val splashDateTimeAutoTitle: String get() = lookupString("splashDateTimeAutoTitle")
    val splashDateTimeAutoMessage: String get() = lookupString("splashDateTimeAutoMessage")
    val splashOpenDateTimeSettingsAction: String get() = lookupString("splashOpenDateTimeSettingsAction")
    val splashOpenVpnSettingsAction: String get() = lookupString("splashOpenVpnSettingsAction")
    val splashVpnProxyTitle: String get() = lookupString("splashVpnProxyTitle")
    val splashVpnProxyMessage: String get() = lookupString("splashVpnProxyMessage")
    val missingVerificationInfo: String get() = lookupString("missingVerificationInfo")
    val back: String get() = lookupString("back")

    val closeContentDescription: String get() = lookupString("closeContentDescription")
    val bookmarkContentDescription: String get() = lookupString("bookmarkContentDescription")
    val previousContentDescription: String get() = lookupString("previousContentDescription")
    val nextContentDescription: String get() = lookupString("nextContentDescription")
    val seekBackwardContentDescription: String get() = lookupString("seekBackwardContentDescription")
    val seekForwardContentDescription: String get() = lookupString("seekForwardContentDescription")
    val playerControlsContentDescription: String get() = lookupString("playerControlsContentDescription")
    val playContentDescription: String get() = lookupString("playContentDescription")
    val pauseContentDescription: String get() = lookupString("pauseContentDescription")
    val miniPlayerViewDetails: String get() = lookupString("miniPlayerViewDetails")
    val playerSettingsTitle: String get() = lookupString("playerSettingsTitle")
    val repeatModeOff: String get() = lookupString("repeatModeOff")
    val repeatModeAll: String get() = lookupString("repeatModeAll")
    val repeatModeOne: String get() = lookupString("repeatModeOne")

    val categoryMainPrefix: String get() = lookupString("categoryMainPrefix")
    val categoryAvazPrefix: String get() = lookupString("categoryAvazPrefix")
    /**
     * The category text replaces each `{category}` in the entry.
     */
    val gusheOfCategory: (String) -> String get() = { category -> format("gusheOfCategory", "category" to category) }
    val coachAbdollahDavami: String get() = lookupString("coachAbdollahDavami")
    val coachMahmoudKarimi: String get() = lookupString("coachMahmoudKarimi")
    val coachMohammadrezaShajarian: String get() = lookupString("coachMohammadrezaShajarian")
    val coachAll: String get() = lookupString("coachAll")
    val chahargahKeywordFa: String get() = lookupString("chahargahKeywordFa")
    val chahargahKeywordEn: String get() = lookupString("chahargahKeywordEn")
    /**
     * Resolved on each read, so switching `language` changes the word list returned next time. A
     * caller holding the old list keeps the old words.
     */
    val challengeWordsPool: List<String> get() = activeChallengeWords
}
