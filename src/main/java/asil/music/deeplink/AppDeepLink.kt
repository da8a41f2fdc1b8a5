/*
 * Deep-link URIs under the chakavak scheme for opening the app and for payment returns.
 */
package asil.music.deeplink

const val DEEP_LINK_OPEN_OR_RETURN = "chakavak://open"
const val DEEP_LINK_PAYMENT_DONE = "chakavak://payment-done"
