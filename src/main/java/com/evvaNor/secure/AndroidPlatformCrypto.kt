/*
 * Encrypts and decrypts bytes with AES-GCM under the key from getOrCreateKey, storing each IV with
 * pack and reading it back via unpack.
 */
package com.evvaNor.secure

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

internal class AndroidPlatformCrypto : PlatformCrypto {
    override fun encrypt(plain: ByteArray): ByteArray {
        val key = getOrCreateKey()
        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // The cipher generates a random IV at init; decrypt needs it, so it is packed into the
        // output.
        val iv = cipher.iv
        val cipherText = cipher.doFinal(plain)
        return pack(VERSION_BYTE, iv, cipherText)
    }

    override fun decrypt(cipher: ByteArray): ByteArray {
        val (_, iv, cipherText) = unpack(cipher) ?: throw IllegalArgumentException("Invalid blob")
        val key = getOrCreateKey()
        val c = Cipher.getInstance(AES_MODE)
        c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        return c.doFinal(cipherText)
    }
}
