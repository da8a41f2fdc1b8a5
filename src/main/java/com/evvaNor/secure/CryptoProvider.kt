/*
 * Hands out a new AndroidPlatformCrypto instance on each get call.
 */
package com.evvaNor.secure

object CryptoProvider {
    fun get(): PlatformCrypto = AndroidPlatformCrypto()
}
