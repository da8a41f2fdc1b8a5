package com.evvaNor.secure

/**
 * 平台加密接口
 * 提供跨平台的加密/解密能力
 */
interface PlatformCrypto {
    /**
     * 加密数据
     * @param plain 明文数据
     * @return 加密后的密文（包含 version + iv + cipherText）
     */
    fun encrypt(plain: ByteArray): ByteArray
    
    /**
     * 解密数据
     * @param cipher 密文数据（包含 version + iv + cipherText）
     * @return 解密后的明文
     */
    fun decrypt(cipher: ByteArray): ByteArray
}
