/*
 * Lists the two authentication steps, Mobile and Otp, in declared order.
 */
package asil.music.ui.screens

internal enum class AuthStep {
    Mobile, Otp
}
