/*
 * Builds web links and app deep links for support accounts; Instagram and Telegram use one handle,
 * Bale and Rubika the other.
 */
package asil.music.ui.profile

object SupportSocialLinks {
    const val IRANIAN_HANDLE = "example_support"
    const val CHAKAVAK_HANDLE = "example_music"

    fun instagramWeb(): String = "https://www.instagram.com/$CHAKAVAK_HANDLE/"
    fun instagramApp(): String = "instagram://user?username=$CHAKAVAK_HANDLE"
    fun telegramWeb(): String = "https://t.me/$CHAKAVAK_HANDLE"
    fun telegramApp(): String = "tg://resolve?domain=$CHAKAVAK_HANDLE"
    /**
     * Bale and Rubika get only web links here.
     */
    fun baleWeb(): String = "https://ble.ir/$IRANIAN_HANDLE"
    fun rubikaWeb(): String = "https://rubika.ir/$IRANIAN_HANDLE"
}
