/*
 * Android keystore helpers for AndroidPlatformCrypto: getOrCreateKey supplies the AES-GCM key, and
 * pack/unpack frame version byte, IV length byte, IV and ciphertext into one array.
 */
package com.evvaNor.secure

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

private const val ANDROID_KEYSTORE = "AndroidKeyStore"

private const val KEY_ALIAS = "ds_aes_gcm_key"

internal const val GCM_TAG_BITS = 128

internal const val AES_MODE = "AES/GCM/NoPadding"

internal const val VERSION_BYTE: Byte = 0x01

internal fun getOrCreateKey(): SecretKey {
    // The Android keystore must be loaded before lookup.
    val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    val existing = keyStore.getKey(KEY_ALIAS, null)
    // Reusing an existing key keeps earlier blobs decryptable; a new key is generated only on
    // first use.
    if (existing is SecretKey) return existing
    val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
    val spec = KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build()
    keyGenerator.init(spec)
    return keyGenerator.generateKey()
}

internal fun pack(version: Byte, iv: ByteArray, cipher: ByteArray): ByteArray {
    // The IV length must fit in one byte; unpack reads it back unsigned, so up to 255.
    val ivLen = iv.size.toByte()
    val out = ByteArray(1 + 1 + iv.size + cipher.size)
    out[0] = version
    out[1] = ivLen
    System.arraycopy(iv, 0, out, 2, iv.size)
    System.arraycopy(cipher, 0, out, 2 + iv.size, cipher.size)
    return out
}

internal fun unpack(input: ByteArray): Triple<Byte, ByteArray, ByteArray>? {
    if (input.size < 2) return null
    val version = input[0]
    val ivLen = input[1].toInt() and 0xFF
    // Requires at least one byte after the IV; e.g. a 12-byte IV needs an input of at least 15
    // bytes.
    if (input.size < 2 + ivLen + 1) return null
    val iv = input.copyOfRange(2, 2 + ivLen)
    val cipherText = input.copyOfRange(2 + ivLen, input.size)
    return Triple(version, iv, cipherText)
}
